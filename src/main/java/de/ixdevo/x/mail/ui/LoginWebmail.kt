/*
 * Attempts a webmail login whose failure is logged as a warning and returned in the Result rather
 * than thrown.
 */
package de.ixdevo.x.mail.ui

import android.util.Log

internal suspend fun MailViewModel.loginWebmailOptional(normalizedEmail: String, password: String): Result<Unit> =
    runCatching { repository.loginWebmail(normalizedEmail, password) }
        .onFailure { error -> Log.w("DemoClient", "Webmail-Session optional fehlgeschlagen", error) }
