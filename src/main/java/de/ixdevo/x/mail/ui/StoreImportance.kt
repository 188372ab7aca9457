/*
 * Saves a new importance level for one message through the repository, finding it by account
 * email, folder full name and uid.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary

internal suspend fun storeImportance(
    model: MailViewModel,
    account: MailAccount,
    summary: MailMessageSummary,
    next: ImportanceLevel,
) {
    model.repository.setImportance(account.email, summary.folderFullName, summary.uid, next)
}
