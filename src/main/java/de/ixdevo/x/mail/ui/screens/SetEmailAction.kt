/*
 * Writes edited email text into shared state unchanged; AddContactAction checks and trims it
 * later.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class SetEmailAction(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        email.value = value
    }
}
