/*
 * Hides the add form by setting the shared visibility flag to false.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAddFormAction(private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAdd.value = false
    }
}
