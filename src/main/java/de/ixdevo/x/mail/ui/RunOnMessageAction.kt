/*
 * Calls the given action with the account, server config and folder list exactly as passed, and
 * returns nothing.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.ServerConfig

internal fun runOnMessageAction(
    action: (MailAccount, ServerConfig, List<MailFolder>) -> Unit,
    acc: MailAccount,
    config: ServerConfig,
    folders: List<MailFolder>,
) {
    action(acc, config, folders)
}
