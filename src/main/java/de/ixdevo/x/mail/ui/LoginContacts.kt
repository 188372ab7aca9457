/*
 * Loads login contacts, turning any repository failure into an empty list rather than an
 * exception.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.Contact

internal suspend fun MailViewModel.loadLoginContacts(normalizedEmail: String): List<Contact> {
    return runCatching { repository.loadContacts(normalizedEmail) }.getOrDefault(emptyList())
}
