/*
 * Finishes a login for MailViewModel. It resolves the server config, then on the IO dispatcher
 * lists folders, optionally logs into webmail, and loads the profile and contacts, one step after
 * another. Only after all of these return does it set account and serverConfig, save credentials
 * for a fresh login, reschedule background work, publish the logged-in UI state and start loading
 * the chosen folder.
 */
package de.ixdevo.x.mail.ui

import android.app.Application
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.work.MailWorkScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MailViewModel.completeLogin(
    normalizedEmail: String,
    password: String,
    restoreSession: Boolean,
) {
    // The config is resolved first because listFolders below needs its host and port.
    val config = withContext(Dispatchers.IO) {
        resolveLoginConfig(normalizedEmail)
    }
    android.util.Log.i("LeviMail", "Login: Server ${config.imapHost}:${config.imapPort} für $normalizedEmail")

    val acc = MailAccount(email = normalizedEmail, password = password)
    // If any of these IO calls throws, the exception leaves this function before account,
    // serverConfig or the UI state are assigned.
    val folders = withContext(Dispatchers.IO) { repository.listFolders(acc, config) }
    withContext(Dispatchers.IO) { loginWebmailOptional(normalizedEmail, password) }
    val profile = withContext(Dispatchers.IO) { loadLoginProfile() }
    val contacts = withContext(Dispatchers.IO) { repository.loadContacts(normalizedEmail) }

    account = acc
    serverConfig = config
    if (!restoreSession) {
        credentialStore.save(normalizedEmail, password)
    }
    // Background-Worker neu planen - greift nach Frisch-Login sowie
    // Auto-Login aus persistierter Session.
    MailWorkScheduler.scheduleAll(getApplication<Application>(), credentialStore.syncIntervalMinutes())
    // Prefers a folder named INBOX in any letter case, such as "Inbox". Otherwise it takes the
    // first listed folder, and the result is null when the server listed no folders.
    val inbox = folders.firstOrNull { it.fullName.equals("INBOX", ignoreCase = true) }
        ?: folders.firstOrNull()
    // Settings are read from credentialStore here, so the UI shows the stored values and any
    // previous connection error is cleared.
    _uiState.update {
        // isLoading is set true ahead of the loadMessages call below, and the folder list and
        // selection replace the earlier values as a whole.
        it.copy(
            showSplash = false,
            isLoggedIn = true,
            isLoading = true,
            connectionState = ConnectionState.CONNECTED,
            email = normalizedEmail,
            folders = folders,
            selectedFolder = inbox,
            contacts = contacts,
            profile = profile,
            isRefreshing = false,
            biometricEnabled = credentialStore.isBiometricEnabled,
            notificationsEnabled = credentialStore.notificationsEnabled(),
            notificationVibrationEnabled = credentialStore.notificationVibrationEnabled(),
            notificationPopupsEnabled = credentialStore.notificationPopupsEnabled(),
            vipContacts = credentialStore.vipContactsRaw(),
            quietHoursEnabled = credentialStore.quietHoursEnabled(),
            quietHoursStart = credentialStore.quietHoursStartRaw(),
            quietHoursEnd = credentialStore.quietHoursEndRaw(),
            smartDigestEnabled = credentialStore.smartDigestEnabled(),
            importantOnlyEnabled = credentialStore.importantOnlyEnabled(),
            syncIntervalMinutes = credentialStore.syncIntervalMinutes(),
            signature = credentialStore.signature(),
            connectionDetail = null,
            darkThemeEnabled = credentialStore.darkThemeEnabled(),
            lastSyncTimeMs = credentialStore.lastSyncTimeMs(),
        )
    }
    // Messages load only when a folder was chosen, but the scheduled count is refreshed either
    // way.
    if (inbox != null) loadMessages(inbox)
    // Anzahl geplanter Mails aktualisieren.
    refreshScheduledCount()
}
