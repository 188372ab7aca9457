/*
 * Builds the app's main screen after sign-in: a Material scaffold with a four-tab bottom bar, a
 * compose button and a body that shows exactly one screen for the current tab. MainShell is
 * stateless. Every value arrives as a parameter and every user action leaves through a callback,
 * so the caller owns all state, including which tab is active. Data flows down into whichever
 * screen `selectedTab` picks, and events flow back up through the same lambdas, passed on
 * unchanged. Some of them, such as `onFolderSelected`, `onLogout` and `lastSyncTimeMs`, are shared
 * between two tab screens.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.MainTab
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted
import de.ixdevo.x.mail.ui.theme.LeviSurface

/**
 * Holds no remembered state of its own, so a tab click, a search edit or a selection change has an
 * effect only if the caller updates the matching parameter and recomposes. For example, tapping
 * the contacts tab calls `onTabSelected(MainTab.CONTACTS)`, and the body switches only once the
 * caller passes `selectedTab = MainTab.CONTACTS` back in. Settings values are passed straight
 * through to `SettingsScreen`. Mail-list values such as `selectionMode`, `selectedUids` and
 * `searchQuery` are passed straight through to `MailboxScreen`.
 */
@Composable
fun MainShell(
    email: String,
    selectedTab: MainTab,
    folders: List<MailFolder>,
    selectedFolder: MailFolder?,
    messages: List<MailMessageSummary>,
    contacts: List<Contact>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    connectionState: ConnectionState,
    connectionDetail: String?,
    lastSyncTimeMs: Long,
    selectionMode: Boolean,
    selectedUids: Set<Long>,
    searchQuery: String,
    biometricEnabled: Boolean,
    notificationsEnabled: Boolean,
    notificationVibrationEnabled: Boolean,
    notificationPopupsEnabled: Boolean,
    vipContacts: String,
    quietHoursEnabled: Boolean,
    quietHoursStart: String,
    quietHoursEnd: String,
    smartDigestEnabled: Boolean,
    importantOnlyEnabled: Boolean,
    syncIntervalMinutes: Int,
    signature: String,
    pendingScheduledCount: Int,
    darkThemeEnabled: Boolean,
    formatDate: (Long) -> String,
    onTabSelected: (MainTab) -> Unit,
    onFolderSelected: (MailFolder) -> Unit,
    onMessageClick: (MailMessageSummary) -> Unit,
    onToggleSeen: (MailMessageSummary) -> Unit,
    onToggleFlagged: (MailMessageSummary) -> Unit,
    onCycleImportance: (MailMessageSummary) -> Unit,
    onArchive: (MailMessageSummary) -> Unit,
    onDelete: (MailMessageSummary) -> Unit,
    onRefresh: () -> Unit,
    onCompose: () -> Unit,
    onSearchChange: (String) -> Unit,
    onEnterSelection: (Long) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onClearSelection: () -> Unit,
    onBatchArchive: () -> Unit,
    onBatchDelete: () -> Unit,
    onBatchRead: () -> Unit,
    onCreateFolder: (String) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onRenameFolder: (String, String) -> Unit,
    onAddContact: (String, String) -> Unit,
    onRefreshContacts: () -> Unit,
    onBiometricToggle: (Boolean) -> Unit,
    onNotificationsToggle: (Boolean) -> Unit,
    onNotificationVibrationToggle: (Boolean) -> Unit,
    onNotificationPopupsToggle: (Boolean) -> Unit,
    onVipContactsChange: (String) -> Unit,
    onQuietHoursToggle: (Boolean) -> Unit,
    onQuietHoursStartChange: (String) -> Unit,
    onQuietHoursEndChange: (String) -> Unit,
    onSmartDigestToggle: (Boolean) -> Unit,
    onImportantOnlyToggle: (Boolean) -> Unit,
    onSyncIntervalChange: (Int) -> Unit,
    onSignatureChange: (String) -> Unit,
    onDarkThemeToggle: (Boolean) -> Unit,
    onLogout: () -> Unit
) {
    // The scaffold measures the bottom bar and the FAB, then hands the body a `PaddingValues`.
    // Each tab screen must apply that padding, or its content would be drawn underneath the
    // navigation bar.
    Scaffold(
        containerColor = LeviBackground,
        bottomBar = {
            BottomNavigation(
                modifier = Modifier.navigationBarsPadding().padding(bottom = 20.dp),
                backgroundColor = LeviSurface
            ) {
                // Exactly one item is highlighted, because each `selected` flag compares against
                // the single `selectedTab` value. The same German string serves as both the icon's
                // content description and the visible label, so accessibility services announce
                // the label text.
                BottomNavigationItem(
                    selected = selectedTab == MainTab.INBOX,
                    onClick = { onTabSelected(MainTab.INBOX) },
                    icon = { Icon(Icons.Default.Email, "Postfach", modifier = Modifier.size(22.dp)) },
                    label = { Text("Postfach") },
                    selectedContentColor = LeviGreen,
                    unselectedContentColor = LeviMuted
                )
                // Opens the folder-management tab. Leaving it reverts the FAB and body only
                // through the caller's new `selectedTab` value, just as for every other item.
                BottomNavigationItem(
                    selected = selectedTab == MainTab.FOLDERS,
                    onClick = { onTabSelected(MainTab.FOLDERS) },
                    icon = { Icon(Icons.Default.Folder, "Ordner", modifier = Modifier.size(22.dp)) },
                    label = { Text("Ordner") },
                    selectedContentColor = LeviGreen,
                    unselectedContentColor = LeviMuted
                )
                // The contacts tab is one of the two tabs that hide the compose FAB, because the
                // condition above admits only the inbox and folders tabs.
                BottomNavigationItem(
                    selected = selectedTab == MainTab.CONTACTS,
                    onClick = { onTabSelected(MainTab.CONTACTS) },
                    icon = { Icon(Icons.Default.Person, "Kontakte", modifier = Modifier.size(22.dp)) },
                    label = { Text("Kontakte") },
                    selectedContentColor = LeviGreen,
                    unselectedContentColor = LeviMuted
                )
                // The settings tab also hides the FAB. Its body is the only one that receives the
                // preference values and their change callbacks.
                BottomNavigationItem(
                    selected = selectedTab == MainTab.SETTINGS,
                    onClick = { onTabSelected(MainTab.SETTINGS) },
                    icon = { Icon(Icons.Default.Settings, "Einstellungen", modifier = Modifier.size(22.dp)) },
                    label = { Text("Einstellungen") },
                    selectedContentColor = LeviGreen,
                    unselectedContentColor = LeviMuted
                )
            }
        },
        floatingActionButton = {
            if (selectedTab == MainTab.INBOX || selectedTab == MainTab.FOLDERS) {
                // Shown only when the inbox or folders tab is active. Tapping it calls `onCompose`
                // directly, with no arguments, so the compose flow gets no information about the
                // current folder or selection from this shell.
                FloatingActionButton(
                    onClick = onCompose,
                    containerColor = LeviGreen,
                    contentColor = LeviBackground
                ) {
                    // The send icon comes from the auto-mirrored set, so it flips horizontally
                    // under right-to-left layouts.
                    Icon(Icons.AutoMirrored.Filled.Send, "Verfassen")
                }
            }
        }
    ) { padding: PaddingValues ->
        when (selectedTab) {
            // Receives the largest share of the parameters: connection status, loading flags,
            // search and multi-select state, and both single-message and batch actions. `onLogout`
            // is wired here as well as in settings, so both screens trigger the same caller-side
            // logout.
            MainTab.INBOX -> MailboxScreen(
                email = email,
                folders = folders,
                selectedFolder = selectedFolder,
                messages = messages,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                connectionState = connectionState,
                connectionDetail = connectionDetail,
                lastSyncTimeMs = lastSyncTimeMs,
                formatDate = formatDate,
                onFolderSelected = onFolderSelected,
                onMessageClick = onMessageClick,
                onToggleSeen = onToggleSeen,
                onToggleFlagged = onToggleFlagged,
                onCycleImportance = onCycleImportance,
                onArchive = onArchive,
                onDelete = onDelete,
                onRefresh = onRefresh,
                onSearchChange = onSearchChange,
                selectionMode = selectionMode,
                selectedUids = selectedUids,
                searchQuery = searchQuery,
                onEnterSelection = onEnterSelection,
                onToggleSelection = onToggleSelection,
                onClearSelection = onClearSelection,
                onBatchArchive = onBatchArchive,
                onBatchDelete = onBatchDelete,
                onBatchRead = onBatchRead,
                onLogout = onLogout,
                modifier = Modifier.padding(padding)
            )
            // Shares `onFolderSelected` with the inbox screen, so picking a folder on either tab
            // goes through the same caller handler. It gets only the folder list and the create,
            // delete and rename callbacks, not the selected folder.
            MainTab.FOLDERS -> FoldersScreen(
                folders = folders,
                onFolderSelected = onFolderSelected,
                onCreateFolder = onCreateFolder,
                onDeleteFolder = onDeleteFolder,
                onRenameFolder = onRenameFolder,
                modifier = Modifier.padding(padding)
            )
            // The screen's `onRefresh` is bound to `onRefreshContacts`, not to the mailbox
            // `onRefresh`. That keeps contact reloads separate from mail syncs.
            MainTab.CONTACTS -> ContactsScreen(
                contacts = contacts,
                onAddContact = onAddContact,
                onRefresh = onRefreshContacts,
                modifier = Modifier.padding(padding)
            )
            // Also receives `email` and `lastSyncTimeMs`, the same values the inbox screen shows.
            // Every toggle and text change here goes straight to its caller callback, so a setting
            // updates only after the caller writes it back into the matching parameter.
            MainTab.SETTINGS -> SettingsScreen(
                email = email,
                biometricEnabled = biometricEnabled,
                notificationsEnabled = notificationsEnabled,
                notificationVibrationEnabled = notificationVibrationEnabled,
                notificationPopupsEnabled = notificationPopupsEnabled,
                vipContacts = vipContacts,
                quietHoursEnabled = quietHoursEnabled,
                quietHoursStart = quietHoursStart,
                quietHoursEnd = quietHoursEnd,
                smartDigestEnabled = smartDigestEnabled,
                importantOnlyEnabled = importantOnlyEnabled,
                syncIntervalMinutes = syncIntervalMinutes,
                signature = signature,
                pendingScheduledCount = pendingScheduledCount,
                darkThemeEnabled = darkThemeEnabled,
                lastSyncTimeMs = lastSyncTimeMs,
                onBiometricToggle = onBiometricToggle,
                onNotificationsToggle = onNotificationsToggle,
                onNotificationVibrationToggle = onNotificationVibrationToggle,
                onNotificationPopupsToggle = onNotificationPopupsToggle,
                onVipContactsChange = onVipContactsChange,
                onQuietHoursToggle = onQuietHoursToggle,
                onQuietHoursStartChange = onQuietHoursStartChange,
                onQuietHoursEndChange = onQuietHoursEndChange,
                onSmartDigestToggle = onSmartDigestToggle,
                onImportantOnlyToggle = onImportantOnlyToggle,
                onSyncIntervalChange = onSyncIntervalChange,
                onSignatureChange = onSignatureChange,
                onDarkThemeToggle = onDarkThemeToggle,
                onLogout = onLogout,
                modifier = Modifier.padding(padding)
            )
        }
    }
}
