/*
 * Hands already enriched message summaries to the model's repository for caching, keyed by the
 * account's email address.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary

internal suspend fun cacheLoadedMessages(
    model: MailViewModel,
    account: MailAccount,
    enriched: List<MailMessageSummary>,
) {
    model.repository.cacheMessages(account.email, enriched)
}
