/*
 * Stores each edit of the new folder name exactly as typed; trimming and the blank check wait
 * until confirm.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class NewFolderNameChange(
    private val newFolderName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newFolderName.value = value
    }
}
