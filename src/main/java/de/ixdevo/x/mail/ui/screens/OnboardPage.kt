package de.ixdevo.x.mail.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can use it.
 */
private data class OnboardPage(val icon: ImageVector, val title: String, val text: String)
