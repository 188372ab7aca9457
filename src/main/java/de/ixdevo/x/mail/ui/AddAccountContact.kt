/*
 * Adds a contact for the account by passing its email, with the given name and email, to the
 * model's repository and returning the Contact it gives back.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.MailAccount

internal suspend fun addAccountContact(
    model: MailViewModel,
    account: MailAccount,
    name: String,
    email: String,
): Contact =
    model.repository.addContact(account.email, name, email)
