/*
 * Passes message summaries to the model's repository to add metadata, keyed by the account's
 * email, and returns the list it gives back.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary

internal suspend fun enrichMessages(
    model: MailViewModel,
    account: MailAccount,
    messages: List<MailMessageSummary>,
): List<MailMessageSummary> =
    model.repository.enrichWithMeta(account.email, messages)
