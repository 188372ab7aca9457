/*
 * Sends a composed message through the repository, then adds each To recipient as a contact of the
 * sending account.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.ComposeRequest
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.ServerConfig

/** Send an e-mail and auto-add recipient addresses to contacts. */
internal suspend fun MailViewModel.autoAddSentContacts(
    account: MailAccount,
    config: ServerConfig,
    request: ComposeRequest,
) {
    // If sending throws, no contacts are added.
    repository.sendMail(account, config, request)
    val recipients = request.to.splitToSequence(",", ";")
        .map { it.trim() }
        .filter { it.contains("@") }
        .toList()
    for (address in recipients) repository.autoAddContact(account.email, address)
}
