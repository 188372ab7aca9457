/*
 * Returns what ImapConnectionManager.healthCheck reports for this account and server config, and
 * never lets its exceptions reach the caller.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.mail.ImapConnectionManager
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.ServerConfig

// Verbindungsgesundheit prüfen; ein Fehler gilt als ungesund.
internal fun checkConnectionHealth(
    account: MailAccount,
    config: ServerConfig,
): Boolean = runCatching {
    ImapConnectionManager.healthCheck(account, config)
}.getOrDefault(false)
