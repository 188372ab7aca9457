/*
 * Loads a message's full detail from the repository, finding it by the summary's folder full name
 * and UID.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.ServerConfig

internal suspend fun MailViewModel.fetchMessageDetail(
    acc: MailAccount,
    config: ServerConfig,
    summary: MailMessageSummary,
): MailMessageDetail = repository.fetchMessage(acc, config, summary.folderFullName, summary.uid)
