/*
 * Submits the add-contact form through the callback, then empties both fields and hides the form.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class AddContactAction(private val onAddContact: (String, String) -> Unit, private val email: MutableState<String>, private val name: MutableState<String>, private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Without an at sign nothing happens, so the typed fields and the open form stay as they
        // are.
        if (email.value.contains("@")) {
            onAddContact(name.value, email.value.trim())
            name.value = ""
            email.value = ""
            showAdd.value = false
        }
    }
}
