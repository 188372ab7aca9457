/*
 * Holds, in one immutable value, everything the mail screens show: login and onboarding flags,
 * folder and message lists with the current selection, the compose draft, AI preview, notification
 * and sync settings, connection status and error text. As a data class it is never changed in
 * place; a new state is made with copy(), which keeps every field that is not named.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.AiPreview
import de.ixdevo.x.mail.model.ComposeRequest
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.MainTab
import de.ixdevo.x.mail.model.UserProfile

/**
 * Defaults describe a fresh start: the splash screen is shown, nobody is logged in, the connection
 * is CONNECTING and lastSyncTimeMs is 0. The quiet-hours times are plain strings, not parsed here.
 * Nullable fields use null to mean "nothing open or reported". selectedUids is a Set, so a uid
 * picked twice is stored once.
 */
data class MailUiState(
    val showSplash: Boolean = true,
    val showOnboarding: Boolean = false,
    val isLoggedIn: Boolean = false,
    val awaitingBiometric: Boolean = false,
    val email: String = "",
    val folders: List<MailFolder> = emptyList(),
    val selectedFolder: MailFolder? = null,
    val messages: List<MailMessageSummary> = emptyList(),
    val selectedMessage: MailMessageDetail? = null,
    val compose: ComposeRequest? = null,
    val contacts: List<Contact> = emptyList(),
    val profile: UserProfile? = null,
    val searchQuery: String = "",
    val selectedTab: MainTab = MainTab.INBOX,
    val selectionMode: Boolean = false,
    val selectedUids: Set<Long> = emptySet(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val aiPreview: AiPreview? = null,
    val aiLoading: Boolean = false,
    val biometricEnabled: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val notificationVibrationEnabled: Boolean = true,
    val notificationPopupsEnabled: Boolean = true,
    val vipContacts: String = "",
    val quietHoursEnabled: Boolean = false,
    val quietHoursStart: String = "22:00",
    val quietHoursEnd: String = "07:00",
    val smartDigestEnabled: Boolean = true,
    val importantOnlyEnabled: Boolean = false,
    val syncIntervalMinutes: Int = 15,
    val signature: String = "",
    val pendingScheduledCount: Int = 0,
    val connectionState: ConnectionState = ConnectionState.CONNECTING,
    val connectionDetail: String? = null,
    val lastSyncTimeMs: Long = 0L,
    val darkThemeEnabled: Boolean = true,
    val registrationMessage: String? = null,
    val error: String? = null,
)
