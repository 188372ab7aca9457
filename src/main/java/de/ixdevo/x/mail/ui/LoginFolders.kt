/*
 * Lists an account's folders through the repository with the given server configuration; a
 * repository exception reaches the caller uncaught.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.ServerConfig

internal suspend fun MailViewModel.listLoginFolders(
    mailAccount: MailAccount,
    config: ServerConfig
): List<MailFolder> {
    return repository.listFolders(mailAccount, config)
}
