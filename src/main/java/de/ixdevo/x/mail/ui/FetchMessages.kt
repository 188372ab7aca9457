/*
 * Lists one folder's messages on the server through the model's repository, using the folder's
 * full name and the search query.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig

/**
 * This call blocks, so fetchMessagesWithTimeout runs it inside runInterruptible with a 20-second
 * limit.
 */
internal fun fetchMessages(
    model: MailViewModel,
    account: MailAccount,
    config: ServerConfig,
    folder: MailFolder,
    query: String,
): List<MailMessageSummary> =
    model.repository.listMessages(account, config, folder.fullName, query)
