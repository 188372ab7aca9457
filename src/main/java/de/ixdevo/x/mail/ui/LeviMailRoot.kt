/*
 * Decides which full-screen view of the mail app is shown, driven entirely by the view model's UI
 * state. Each emission of that state recomposes a single when block that checks conditions in a
 * fixed priority order and shows the first screen that matches. Every user action is forwarded to
 * a view model method, and the result comes back as new state rather than as a return value.
 * Errors go to a snackbar host layered over every screen and are cleared once shown. The only
 * state kept outside the view model is whether the registration screen is open.
 */
package de.ixdevo.x.mail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import de.ixdevo.x.mail.model.ComposeMode
import de.ixdevo.x.mail.ui.screens.BiometricUnlockScreen
import de.ixdevo.x.mail.ui.screens.ComposeScreen
import de.ixdevo.x.mail.ui.screens.LoginScreen
import de.ixdevo.x.mail.ui.screens.MainShell
import de.ixdevo.x.mail.ui.screens.MessageDetailScreen
import de.ixdevo.x.mail.ui.screens.OnboardingScreen
import de.ixdevo.x.mail.ui.screens.RegistrationScreen
import de.ixdevo.x.mail.ui.screens.SplashScreen
import de.ixdevo.x.mail.util.BiometricHelper
import kotlinx.coroutines.launch

/**
 * With the default argument, viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so the same view model and its state survive recomposition and
 * configuration changes.
 */
@Composable
fun LeviMailRoot(viewModel: MailViewModel = viewModel()) {
    // Each new value emitted by uiState triggers recomposition, and the when below is evaluated
    // again against it.
    val state by viewModel.uiState.collectAsState()
    // remember keeps one host across recompositions, so a snackbar that is already queued or
    // showing is not lost when the screen switches.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the composition and lets callbacks that are not suspend functions,
    // such as the biometric error handler, launch showSnackbar.
    val scope = rememberCoroutineScope()
    // Read here so the unlock callback can check whether the context is a FragmentActivity, which
    // BiometricHelper.authenticate takes as its activity argument.
    val context = LocalContext.current
    /** Registrierungs-Screen direkt vom Login aus. */
    var showRegistration by rememberSaveable { mutableStateOf(false) }

    // The effect restarts whenever the error value changes; if a new error arrives while one is
    // still showing, the old coroutine is cancelled and the new message is shown instead.
    LaunchedEffect(state.error) {
        state.error?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearError
            // runs only afterwards, and login and registration keep showing the same error inline
            // until then.
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Only the first matching branch is shown, so the order matters. Because awaitingBiometric
        // is checked before isLoggedIn, a logged-in user still sees the unlock screen. Because
        // compose is checked before selectedMessage, a reply started from the detail view covers
        // it while the message stays selected underneath.
        when {
            state.showSplash -> SplashScreen()
            state.showOnboarding -> OnboardingScreen(onDone = viewModel::finishOnboarding)
            // When the context is not a FragmentActivity, the else branch calls
            // unlockWithBiometric directly and no prompt is shown.
            state.awaitingBiometric -> BiometricUnlockScreen(
                onUnlock = {
                    val activity = context as? FragmentActivity
                    if (activity != null) {
                        // A success unlocks through the view model, while an error message only
                        // goes to the snackbar and the unlock screen stays, so the user can try
                        // again or choose the password.
                        BiometricHelper.authenticate(
                            activity = activity,
                            onSuccess = viewModel::unlockWithBiometric,
                            onError = { msg ->
                                scope.launch { snackbarHostState.showSnackbar(msg) }
                            }
                        )
                    } else {
                        viewModel.unlockWithBiometric()
                    }
                },
                onUsePassword = viewModel::skipBiometricUnlock
            )
            // The flag is kept with rememberSaveable, so it survives rotation. It only has an
            // effect while logged out, and onBack is the one way shown here to set it back to
            // false.
            !state.isLoggedIn && showRegistration -> RegistrationScreen(
                isLoading = state.isLoading,
                message = state.registrationMessage,
                error = state.error,
                onSubmit = viewModel::requestRegistration,
                onBack = { showRegistration = false }
            )
            // onRegister sets the flag, and on the next recomposition the registration branch
            // above wins.
            !state.isLoggedIn -> LoginScreen(
                isLoading = state.isLoading,
                error = state.error,
                onLogin = viewModel::login,
                onRegister = { showRegistration = true }
            )
            // state is a delegated property, so Kotlin cannot smart-cast state.compose after the
            // null check and the non-null assertion is needed.
            state.compose != null -> ComposeScreen(
                compose = state.compose!!,
                isLoading = state.isLoading,
                aiLoading = state.aiLoading,
                aiPreview = state.aiPreview,
                onChange = viewModel::updateCompose,
                onSend = viewModel::sendCompose,
                onSchedule = viewModel::scheduleCompose,
                onCancel = viewModel::cancelCompose,
                onAiAssist = viewModel::requestAiAssist,
                onApplyAi = viewModel::applyAiPreview,
                onDismissAi = viewModel::dismissAiPreview,
                suggestContacts = viewModel::suggestContacts
            )
            state.selectedMessage != null -> {
                // The message is read into a local once, so every action lambda below works on the
                // same summary that was selected when this composition ran.
                val detail = state.selectedMessage!!
                // The three reply actions differ only in the ComposeMode they pass. Each one makes
                // state.compose non-null, which switches the screen to the compose branch.
                MessageDetailScreen(
                    detail = detail,
                    darkTheme = state.darkThemeEnabled,
                    formatDate = viewModel::formatDate,
                    onBack = viewModel::closeMessage,
                    onReply = { viewModel.startReply(ComposeMode.REPLY) },
                    onReplyAll = { viewModel.startReply(ComposeMode.REPLY_ALL) },
                    onForward = { viewModel.startReply(ComposeMode.FORWARD) },
                    onToggleSeen = { viewModel.toggleSeen(detail.summary) },
                    onToggleFlagged = { viewModel.toggleFlagged(detail.summary) },
                    onCycleImportance = { viewModel.cycleImportance(detail.summary) },
                    onArchive = { viewModel.archiveMessage(detail.summary) },
                    onDelete = { viewModel.deleteMessage(detail.summary) },
                    onSnooze = { minutes -> viewModel.snoozeMessage(detail.summary, minutes) }
                )
            }
            else -> MainShell(
                email = state.email,
                selectedTab = state.selectedTab,
                folders = state.folders,
                selectedFolder = state.selectedFolder,
                messages = state.messages,
                contacts = state.contacts,
                isLoading = state.isLoading,
                isRefreshing = state.isRefreshing,
                connectionState = state.connectionState,
                connectionDetail = state.connectionDetail,
                lastSyncTimeMs = state.lastSyncTimeMs,
                selectionMode = state.selectionMode,
                selectedUids = state.selectedUids,
                searchQuery = state.searchQuery,
                biometricEnabled = state.biometricEnabled,
                notificationsEnabled = state.notificationsEnabled,
                notificationVibrationEnabled = state.notificationVibrationEnabled,
                notificationPopupsEnabled = state.notificationPopupsEnabled,
                vipContacts = state.vipContacts,
                quietHoursEnabled = state.quietHoursEnabled,
                quietHoursStart = state.quietHoursStart,
                quietHoursEnd = state.quietHoursEnd,
                smartDigestEnabled = state.smartDigestEnabled,
                importantOnlyEnabled = state.importantOnlyEnabled,
                syncIntervalMinutes = state.syncIntervalMinutes,
                signature = state.signature,
                pendingScheduledCount = state.pendingScheduledCount,
                darkThemeEnabled = state.darkThemeEnabled,
                formatDate = viewModel::formatDate,
                onTabSelected = viewModel::selectTab,
                onFolderSelected = viewModel::selectFolder,
                onMessageClick = viewModel::openMessage,
                onToggleSeen = viewModel::toggleSeen,
                onToggleFlagged = viewModel::toggleFlagged,
                onCycleImportance = viewModel::cycleImportance,
                onArchive = viewModel::archiveMessage,
                onDelete = viewModel::deleteMessage,
                onRefresh = viewModel::refresh,
                onCompose = viewModel::startCompose,
                onSearchChange = viewModel::setSearchQuery,
                onEnterSelection = viewModel::enterSelectionMode,
                onToggleSelection = viewModel::toggleSelection,
                onClearSelection = viewModel::clearSelection,
                onBatchArchive = viewModel::batchArchive,
                onBatchDelete = viewModel::batchDelete,
                onBatchRead = viewModel::batchMarkRead,
                onCreateFolder = viewModel::createFolder,
                onDeleteFolder = viewModel::deleteFolder,
                onRenameFolder = viewModel::renameFolder,
                onAddContact = viewModel::addContact,
                onRefreshContacts = viewModel::refreshContacts,
                onBiometricToggle = viewModel::setBiometricEnabled,
                onNotificationsToggle = viewModel::setNotificationsEnabled,
                onNotificationVibrationToggle = viewModel::setNotificationVibrationEnabled,
                onNotificationPopupsToggle = viewModel::setNotificationPopupsEnabled,
                onVipContactsChange = viewModel::setVipContacts,
                onQuietHoursToggle = viewModel::setQuietHoursEnabled,
                onQuietHoursStartChange = viewModel::setQuietHoursStart,
                onQuietHoursEndChange = viewModel::setQuietHoursEnd,
                onSmartDigestToggle = viewModel::setSmartDigestEnabled,
                onImportantOnlyToggle = viewModel::setImportantOnlyEnabled,
                onSyncIntervalChange = viewModel::setSyncIntervalMinutes,
                onSignatureChange = viewModel::setSignature,
                onDarkThemeToggle = viewModel::setDarkThemeEnabled,
                onLogout = viewModel::logout
            )
        }

        // Placed after the when inside the Box, so it is drawn above whichever screen is active
        // and sits at the bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
            snackbar = { data -> Snackbar(snackbarData = data) }
        )
    }
}
