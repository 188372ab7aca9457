/*
 * Dismiss handler that sets renameTarget to null without calling the rename callback or changing
 * the typed name.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState
import de.ixdevo.x.mail.model.MailFolder

internal class RenameFolderDismiss(
    private val renameTarget: MutableState<MailFolder?>
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = null
    }
}
