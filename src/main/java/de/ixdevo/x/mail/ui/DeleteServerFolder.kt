/*
 * Asks the model's repository to delete the server folder given by its full name and returns its
 * Boolean result unchanged.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.ServerConfig

internal fun deleteServerFolder(
    model: MailViewModel,
    account: MailAccount,
    config: ServerConfig,
    fullName: String,
): Boolean =
    model.repository.deleteFolder(account, config, fullName)
