package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal suspend fun fetchMessagesWithTimeout(
    model: MailViewModel,
    account: MailAccount,
    config: ServerConfig,
    folder: MailFolder,
    query: String,
): List<MailMessageSummary> =
    withTimeout(20_000) {
        // The fetch blocks; on timeout its thread is interrupted, which ends a retry pause at once
        // (a socket read ends at its own read timeout).
        runInterruptible { fetchMessages(model, account, config, folder, query) }
    }
