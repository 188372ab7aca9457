/*
 * Fetches the user profile, returning null when the repository call throws.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.UserProfile

internal suspend fun MailViewModel.loadLoginProfile(): UserProfile? {
    return runCatching { repository.fetchProfile() }.getOrNull()
}
