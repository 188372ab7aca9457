/*
 * Confirm handler for renaming one folder, passing the folder's full name and the new name to the
 * callback.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState
import de.ixdevo.x.mail.model.MailFolder

internal class RenameFolderConfirm(
    private val onRenameFolder: (String, String) -> Unit,
    private val folder: MailFolder,
    private val renameName: MutableState<String>,
    private val renameTarget: MutableState<MailFolder?>
) : () -> Unit {
    override fun invoke() {
        // Blank input is ignored; otherwise the trimmed name is sent and renameTarget is cleared,
        // while renameName keeps its text.
        if (renameName.value.isNotBlank()) {
            onRenameFolder(folder.fullName, renameName.value.trim())
            renameTarget.value = null
        }
    }
}
