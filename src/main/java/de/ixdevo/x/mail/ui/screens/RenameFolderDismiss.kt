package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState
import de.ixdevo.x.mail.model.MailFolder

internal class RenameFolderDismiss(
    @JvmField
    val `$renameTarget`: MutableState<MailFolder?>
) : Function0<Unit> {
    /**
     * Cancels by clearing only the target. renameName keeps its text.
     */
    override fun invoke() {
        `$renameTarget`.value = null
    }
}
