/*
 * Dismiss handler that only hides the create-folder dialog and leaves the typed name in place.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateFolderDismiss(
    private val showCreate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreate.value = false
    }
}
