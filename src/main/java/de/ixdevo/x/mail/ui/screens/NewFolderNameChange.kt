package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class NewFolderNameChange(
    @JvmField
    val `$newFolderName`: MutableState<String>
) : Function1<String, Unit> {
    /**
     * Stores input untrimmed. Trimming happens only when the folder is created.
     */
    override fun invoke(it: String) {
        `$newFolderName`.value = it
    }
}
