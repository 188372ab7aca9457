package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig

/** Apply flagged flag to a summary via the repository. */
internal fun MailViewModel.applyFlagged(
    account: MailAccount,
    config: ServerConfig,
    summary: MailMessageSummary,
    newFlagged: Boolean,
) {
    // Only the folder and UID identify the message; other summary fields are not sent.
    repository.setFlagged(account, config, summary.folderFullName, summary.uid, newFlagged)
}
