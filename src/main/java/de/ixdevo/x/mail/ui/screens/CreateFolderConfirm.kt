/*
 * Confirm handler for the create-folder dialog, invoked with no arguments.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateFolderConfirm(
    private val onCreateFolder: (String) -> Unit,
    private val newFolderName: MutableState<String>,
    private val showCreate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank input such as "  " is ignored and the dialog stays open; otherwise the trimmed
        // name is sent, the field is emptied and the dialog is hidden.
        if (newFolderName.value.isNotBlank()) {
            onCreateFolder(newFolderName.value.trim())
            newFolderName.value = ""
            showCreate.value = false
        }
    }
}
