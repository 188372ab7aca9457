/*
 * Stores each edit of the rename field exactly as typed, with no trimming or validation.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameNameChange(
    private val renameName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        renameName.value = value
    }
}
