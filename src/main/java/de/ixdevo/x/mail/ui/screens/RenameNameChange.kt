package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameNameChange(
    @JvmField
    val `$renameName`: MutableState<String>
) : Function1<String, Unit> {
    /**
     * Keeps input untrimmed. RenameFolderConfirm trims it and rejects blank names.
     */
    override fun invoke(it: String) {
        `$renameName`.value = it
    }
}
