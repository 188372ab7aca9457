/*
 * Wraps one message's summary in a single-element list for repository.enrichWithMeta and returns
 * the first enriched result.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.MailMessageSummary

internal suspend fun MailViewModel.enrichMessageSummary(
    acc: MailAccount,
    detail: MailMessageDetail,
): MailMessageSummary = repository.enrichWithMeta(acc.email, listOf(detail.summary)).first()
