package de.ixdevo.x.mail.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the onboarding screen can build its pages.
 */
internal data class OnboardPage(val icon: ImageVector, val title: String, val text: String)
