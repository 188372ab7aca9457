/*
 * Reads one folder's message summaries for a query from the repository's cache, keyed by account
 * email rather than the server configuration.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary

internal suspend fun loadCachedMessages(
    model: MailViewModel,
    account: MailAccount,
    folder: MailFolder,
    query: String,
): List<MailMessageSummary> =
    model.repository.listCachedMessages(account.email, folder.fullName, query)
