/*
 * Writes edited name text into shared state unchanged; AddContactAction passes it on, then clears
 * it.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.runtime.MutableState

internal class SetNameAction(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
