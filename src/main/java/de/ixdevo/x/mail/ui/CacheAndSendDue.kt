package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig

/**
 * Cacht die angereicherten Nachrichten und versendet danach fällige
 * geplante Mails.
 */
internal suspend fun MailViewModel.cacheAndSendDue(
    acc: MailAccount,
    enriched: List<MailMessageSummary>,
    config: ServerConfig,
): Int {
    // Caching comes first: if it throws, sendDueScheduled is never reached and no scheduled mail
    // goes out.
    repository.cacheMessages(acc.email, enriched)
    return repository.sendDueScheduled(acc, config)
}
