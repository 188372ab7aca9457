package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig
import kotlinx.coroutines.withTimeout

internal suspend fun loadMessagesTimeoutCoroutine(
    model: MailViewModel,
    account: MailAccount,
    config: ServerConfig,
    folder: MailFolder,
    query: String,
): List<MailMessageSummary> =
    withTimeout(20_000) {
        loadMessagesFetchCoroutine(model, account, config, folder, query)
    }
