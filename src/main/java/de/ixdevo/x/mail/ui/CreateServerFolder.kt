/*
 * Asks the model's repository to create a named folder on the server and returns its Boolean
 * result unchanged.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.ServerConfig

internal fun createServerFolder(
    model: MailViewModel,
    account: MailAccount,
    config: ServerConfig,
    name: String,
): Boolean =
    model.repository.createFolder(account, config, name)
