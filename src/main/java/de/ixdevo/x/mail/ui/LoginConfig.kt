/*
 * Resolves the server configuration for a normalized email address through the repository.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.ServerConfig

internal suspend fun MailViewModel.resolveLoginConfig(normalizedEmail: String): ServerConfig {
    return repository.resolveConfig(normalizedEmail)
}
