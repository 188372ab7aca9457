package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig

/** Apply seen flag to a summary via the repository. */
internal fun MailViewModel.applySeen(
    account: MailAccount,
    config: ServerConfig,
    summary: MailMessageSummary,
    newSeen: Boolean,
) {
    // The message is addressed by folder plus UID, since IMAP UIDs are unique only within one
    // folder.
    repository.setSeen(account, config, summary.folderFullName, summary.uid, newSeen)
}
