package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateFolderDismiss(
    @JvmField
    val `$showCreate`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Closes the dialog but leaves any typed name in newFolderName.
     */
    override fun invoke() {
        `$showCreate`.value = false
    }
}
