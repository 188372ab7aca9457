/*
 * Snoozes a message in the repository until a wake time counted from now.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary

/** Snooze a message in the repository. */
internal suspend fun MailViewModel.snoozeInRepository(
    account: MailAccount,
    summary: MailMessageSummary,
    delayMinutes: Long,
) {
    // A delay of 30 minutes adds 1,800,000 ms to the current time.
    repository.snoozeMessage(account.email, summary, System.currentTimeMillis() + delayMinutes * 60_000)
}
