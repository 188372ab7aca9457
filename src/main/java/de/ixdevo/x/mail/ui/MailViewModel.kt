/*
 * Keeps one MailUiState in a StateFlow that the UI observes, and changes it from user actions,
 * lifecycle and network callbacks, and coroutine results. Startup waits, reads saved preferences
 * from SecureCredentialStore, then either logs in with the stored credentials or waits for a
 * biometric unlock. Most actions need both account and serverConfig to be set; they launch in
 * viewModelScope, run server or disk work on Dispatchers.IO, and copy the results back into the
 * state. Connection problems move connectionState to OFFLINE and start reconnectSession, which
 * checks health and reloads the selected folder.
 */
package de.ixdevo.x.mail.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.ixdevo.x.mail.data.MailRegistrationForm
import de.ixdevo.x.mail.data.MailRepository
import de.ixdevo.x.mail.data.RegistrationApiClient
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.mail.ImapClient
import de.ixdevo.x.mail.mail.ImapConnectionManager
import de.ixdevo.x.mail.model.AiAction
import de.ixdevo.x.mail.model.AiPreview
import de.ixdevo.x.mail.model.ComposeMode
import de.ixdevo.x.mail.model.ComposeRequest
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.model.MainTab
import de.ixdevo.x.mail.model.ServerConfig
import de.ixdevo.x.mail.util.EmailNormalizer
import de.ixdevo.x.mail.work.MailWorkScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Members marked internal are visible to code elsewhere in the module, and some calls pass
 * this@MailViewModel to helper functions along with the account and config.
 */
class MailViewModel(application: Application) : AndroidViewModel(application) {
    internal val credentialStore = SecureCredentialStore(application)
    internal val repository = MailRepository(application)
    private val registrationApi = RegistrationApiClient()
    private val imapClient = ImapClient()

    /**
     * Nearly every change goes through update { it.copy(...) }, which retries its lambda on
     * concurrent writes, so parallel coroutines do not overwrite each other's fields; logout is
     * the only place that assigns value directly and replaces the whole state.
     */
    internal val _uiState = MutableStateFlow(MailUiState())
    val uiState: StateFlow<MailUiState> = _uiState.asStateFlow()

    /**
     * Actions that read these return early while either is null, so before a session exists they
     * do nothing; logout sets both back to null.
     */
    internal var account: MailAccount? = null
    internal var serverConfig: ServerConfig? = null

    init {
        viewModelScope.launch {
            // Keeps the splash on screen for 1200 ms before any stored settings are read.
            delay(1200)
            _uiState.update {
                it.copy(
                    showSplash = false,
                    showOnboarding = !credentialStore.hasSeenOnboarding(),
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
                    darkThemeEnabled = credentialStore.darkThemeEnabled(),
                    lastSyncTimeMs = credentialStore.lastSyncTimeMs(),
                    awaitingBiometric = credentialStore.hasCredentials() && credentialStore.isBiometricEnabled,
                )
            }
            // Stored credentials follow exactly one of two paths: with biometrics enabled,
            // awaitingBiometric was set above and login waits for unlockWithBiometric; otherwise
            // the session is restored here right away. With no stored credentials neither path
            // runs.
            if (credentialStore.hasCredentials() && !credentialStore.isBiometricEnabled) {
                login(
                    email = credentialStore.email.orEmpty(),
                    password = credentialStore.password.orEmpty(),
                    restoreSession = true,
                )
            }
        }
    }

    /**
     * The flag is stored before the state changes, so the next startup reads hasSeenOnboarding()
     * as true and skips onboarding.
     */
    fun finishOnboarding() {
        credentialStore.setOnboardingSeen()
        _uiState.update { it.copy(showOnboarding = false) }
    }

    /**
     * awaitingBiometric is cleared before login so the prompt is not offered again while logging
     * in; if the store holds no email or password, orEmpty gives blank strings and login only sets
     * the "required" error.
     */
    fun unlockWithBiometric() {
        val email = credentialStore.email.orEmpty()
        val password = credentialStore.password.orEmpty()
        _uiState.update { it.copy(awaitingBiometric = false) }
        login(email, password, restoreSession = true)
    }

    /**
     * No login is attempted, so the user stays on the logged-out screens with the stored
     * credentials untouched.
     */
    fun skipBiometricUnlock() {
        _uiState.update { it.copy(awaitingBiometric = false) }
    }

    /**
     * A new request clears the previous registrationMessage and error, so only the latest outcome
     * is shown; the server's response text becomes registrationMessage as it is.
     */
    fun requestRegistration(form: MailRegistrationForm) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, registrationMessage = null, error = null) }
            try {
                val response = withContext(Dispatchers.IO) { registrationApi.requestRegistration(form) }
                _uiState.update { it.copy(isLoading = false, registrationMessage = response, error = null) }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, error = error.message ?: "Registrierung fehlgeschlagen")
                }
            }
        }
    }

    /**
     * Validation runs synchronously before any coroutine starts, so a blank field or an address
     * without "@" (for example "user.example.org") only sets an error and never reaches the
     * network.
     */
    fun login(email: String, password: String, restoreSession: Boolean = false) {
        val normalizedEmail = EmailNormalizer.normalize(email)
        if (normalizedEmail.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(error = "E-Mail und Passwort erforderlich") }
            return
        }
        if (!normalizedEmail.contains("@")) {
            _uiState.update { it.copy(error = "Ungültige E-Mail-Adresse") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // The 30 s limit covers the whole of completeLogin; when it expires the block is
                // cancelled and TimeoutCancellationException is thrown.
                withTimeout(LOGIN_TIMEOUT_MS) {
                    completeLogin(normalizedEmail, password, restoreSession)
                }
            } catch (error: TimeoutCancellationException) {
                // A failed login keeps no discovered config for the next attempt.
                repository.clearConfigCache()
                // The log uses the trimmed input, not normalizedEmail.
                Log.e(TAG, "Login-Timeout für ${email.trim()}")
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Anmeldung fehlgeschlagen: Zeitüberschreitung — bitte erneut versuchen",
                    )
                }
            } catch (error: Exception) {
                // This clause must stay after the timeout clause: TimeoutCancellationException is
                // itself an Exception, so reversing them would give timeouts the generic message.
                repository.clearConfigCache()
                Log.e(TAG, "Login fehlgeschlagen für ${email.trim()}", error)
                val message = error.message ?: ""
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = when {
                            // Avoids a doubled prefix: "Anmeldung fehlgeschlagen: Passwort falsch"
                            // is shown unchanged, while "Connection refused" becomes "Anmeldung
                            // fehlgeschlagen: Connection refused".
                            message.startsWith("Anmeldung fehlgeschlagen") -> message
                            else -> "Anmeldung fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}"
                        },
                    )
                }
            }
        }
    }

    /**
     * credentialStore.clear() runs before the flags are read back, so the new state holds whatever
     * biometric and theme values remain after clearing. Every other field goes back to its
     * MailUiState default, and onboarding is not shown again.
     */
    fun logout() {
        credentialStore.clear()
        repository.clearConfigCache()
        ImapConnectionManager.disconnectAll()
        account = null
        serverConfig = null
        _uiState.value = MailUiState(
            showSplash = false,
            showOnboarding = false,
            biometricEnabled = credentialStore.isBiometricEnabled,
            darkThemeEnabled = credentialStore.darkThemeEnabled(),
        )
    }

    /**
     * On each resume while logged in, the session is checked quietly with no status text.
     */
    fun onAppResume() {
        if (!_uiState.value.isLoggedIn) return
        reconnectSession(showMessage = false)
    }

    fun onNetworkAvailable() {
        if (!_uiState.value.isLoggedIn) return
        // Only an OFFLINE session is reconnected; a session in any other state is left alone.
        if (_uiState.value.connectionState == ConnectionState.OFFLINE) {
            reconnectSession(showMessage = true)
        }
    }

    fun onNetworkLost() {
        if (!_uiState.value.isLoggedIn) return
        val current = _uiState.value.connectionState
        // Only active states drop to OFFLINE; any other state, including OFFLINE itself, stays as
        // it is.
        if (current == ConnectionState.CONNECTED ||
            current == ConnectionState.SYNCING ||
            current == ConnectionState.CONNECTING
        ) {
            setConnectionState(ConnectionState.OFFLINE, "Kein Netz — zwischengespeicherte Mails")
        }
    }

    /**
     * detail defaults to null, so a call without it also clears the previous status text.
     */
    internal fun setConnectionState(state: ConnectionState, detail: String? = null) {
        _uiState.update { it.copy(connectionState = state, connectionDetail = detail) }
    }

    private fun reconnectSession(showMessage: Boolean) {
        // account and config are captured before launching, so a logout during the check does not
        // change the values it uses.
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            setConnectionState(
                ConnectionState.CONNECTING,
                if (showMessage) "Verbindung wird wiederhergestellt…" else null,
            )
            // Pooled IMAP connections are invalidated before the health check runs.
            ImapConnectionManager.invalidate("Session-Refresh")
            val healthy = withContext(Dispatchers.IO) {
                // runCatching turns any thrown error into false, so a failing check leads to the
                // OFFLINE branch instead of escaping the coroutine.
                runCatching { checkConnectionHealth(acc, config) }.getOrElse { false }
            }
            if (healthy) {
                recordSyncSuccess()
                setConnectionState(ConnectionState.CONNECTED, null)
                val folder = _uiState.value.selectedFolder
                if (folder != null) {
                    // The folder is reloaded with the current search query; fromReconnect = true
                    // is passed through to the suspend loadMessages overload.
                    loadMessages(folder, _uiState.value.searchQuery, fromReconnect = true)
                }
            } else {
                setConnectionState(ConnectionState.OFFLINE, "Server nicht erreichbar — Offline-Modus")
            }
        }
    }

    /**
     * The same timestamp is stored and put into state, so both sources report one value.
     */
    internal fun recordSyncSuccess() {
        val now = System.currentTimeMillis()
        credentialStore.setLastSyncTimeMs(now)
        _uiState.update { it.copy(lastSyncTimeMs = now) }
    }

    /**
     * With cached messages the user sees no error, only the offline detail; without a cache, the
     * exception message (or "Verbindungsfehler") becomes the error. A reconnect is then started if
     * a session exists; reconnectSession's own failure path only sets OFFLINE.
     */
    internal fun handleConnectionFailure(error: Exception, hasCache: Boolean) {
        setConnectionState(
            ConnectionState.OFFLINE,
            if (hasCache) "Offline — zwischengespeicherte Mails" else "Verbindung fehlgeschlagen",
        )
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                error = if (hasCache) null else (error.message ?: "Verbindungsfehler"),
            )
        }
        if (account != null && serverConfig != null) {
            reconnectSession(showMessage = false)
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun selectTab(tab: MainTab) {
        // Switching tabs always ends multi-selection.
        _uiState.update { it.copy(selectedTab = tab, selectionMode = false, selectedUids = emptySet()) }
        if (tab == MainTab.INBOX) {
            // The inbox is found by fullName without regard to case, so "Inbox" or "INBOX" both
            // match; if no such folder exists, only the tab changes.
            val folder = _uiState.value.folders.firstOrNull { it.fullName.equals("INBOX", ignoreCase = true) }
            if (folder != null) selectFolder(folder)
        }
    }

    /**
     * Selecting a folder closes any open message, clears the selection and forces the INBOX tab,
     * then loads that folder with the current search query.
     */
    fun selectFolder(folder: MailFolder) {
        _uiState.update {
            it.copy(
                selectedFolder = folder,
                selectedMessage = null,
                selectedTab = MainTab.INBOX,
                selectionMode = false,
                selectedUids = emptySet(),
            )
        }
        loadMessages(folder, _uiState.value.searchQuery)
    }

    fun setSearchQuery(query: String) {
        // Every call reloads the selected folder, so each change to the query starts its own load.
        _uiState.update { it.copy(searchQuery = query) }
        _uiState.value.selectedFolder?.let { loadMessages(it, query) }
    }

    /**
     * This overload snapshots account and config and hands them to the suspend loadMessages
     * overload, chosen by its different parameter list.
     */
    fun loadMessages(folder: MailFolder, query: String = _uiState.value.searchQuery, fromReconnect: Boolean = false) {
        val acc = account ?: return
        val config = serverConfig ?: return
        // Cached messages first, then the server (LoadMessages.kt).
        viewModelScope.launch { loadMessages(acc, folder, query, config, fromReconnect) }
    }

    fun refresh() {
        val folder = _uiState.value.selectedFolder ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, error = null) }
            // SYNCING is set before any server work, so the UI shows sync activity for the whole
            // refresh.
            setConnectionState(ConnectionState.SYNCING, null)
            try {
                val acc = account ?: return@launch
                val config = serverConfig ?: return@launch
                // The steps run one after another: folder list, then messages fetched with an
                // empty query, so the search filter is not applied here, then enrichment, then
                // caching and sending what is due.
                val folders = withContext(Dispatchers.IO) { listLoginFolders(acc, config) }
                val messages = withContext(Dispatchers.IO) { fetchMessagesWithTimeout(this@MailViewModel, acc, config, folder, "") }
                val enriched = withContext(Dispatchers.IO) { enrichMessages(this@MailViewModel, acc, messages) }
                withContext(Dispatchers.IO) { cacheAndSendDue(acc, enriched, config) }
                recordSyncSuccess()
                _uiState.update {
                    it.copy(
                        isRefreshing = false,
                        folders = folders,
                        selectedFolder = folders.firstOrNull { f -> f.fullName == folder.fullName } ?: folder,
                        messages = groupConversations(enriched),
                    )
                }
                setConnectionState(ConnectionState.CONNECTED, null)
            } catch (error: Exception) {
                // hasCache is true when the list already shows messages, so a failed refresh over
                // existing mail shows no error.
                handleConnectionFailure(error, _uiState.value.messages.isNotEmpty())
            }
        }
    }

    fun openMessage(summary: MailMessageSummary) {
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // The detail is fetched and its summary enriched on IO before a single state
                // update shows it.
                val detail = withContext(Dispatchers.IO) { fetchMessageDetail(acc, config, summary) }
                val enriched = withContext(Dispatchers.IO) { enrichMessageSummary(acc, detail) }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        selectedMessage = detail.copy(summary = enriched),
                        messages = it.messages.map { msg -> if (msg.uid == summary.uid) msg.copy(isSeen = true) else msg },
                    )
                }
            } catch (error: Exception) {
                _uiState.update { it.copy(isLoading = false, error = error.message ?: "Nachricht konnte nicht geöffnet werden") }
            }
        }
    }

    fun closeMessage() {
        _uiState.update { it.copy(selectedMessage = null) }
    }

    fun toggleSeen(summary: MailMessageSummary) {
        val acc = account ?: return
        val config = serverConfig ?: return
        // The new value comes from the summary passed in, not from the current state; the server
        // is changed first, and the state only after that succeeds.
        val newSeen = !summary.isSeen
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    applySeen(acc, config, summary, newSeen)
                }
                _uiState.update { state ->
                    val updated = state.messages.map { if (it.uid == summary.uid) it.copy(isSeen = newSeen) else it }
                    // Any open message other than the toggled one is dropped from the state.
                    val updatedSelected = state.selectedMessage
                        ?.takeIf { it.summary.uid == summary.uid }
                        ?.let { it.copy(summary = it.summary.copy(isSeen = newSeen)) }
                    state.copy(messages = updated, selectedMessage = updatedSelected)
                }
            } catch (error: Exception) {
                // The exception message is used as it is; if it is null, error becomes null as
                // well.
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun toggleFlagged(summary: MailMessageSummary) {
        val acc = account ?: return
        val config = serverConfig ?: return
        val newFlag = !summary.isFlagged
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    applyFlagged(acc, config, summary, newFlag)
                }
                // FlaggedCopy(newFlag) is passed as the transform applied to the list entry and to
                // the open message.
                updateMessageInState(summary.uid, FlaggedCopy(newFlag))
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun cycleImportance(summary: MailMessageSummary) {
        val acc = account ?: return
        // Steps to the next level and wraps, so URGENT goes back to NONE.
        val next = ImportanceLevel.entries[
            (ImportanceLevel.entries.indexOf(summary.importance) + 1) % ImportanceLevel.entries.size
        ]
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // serverConfig is not checked here; the importance is stored through
                // storeImportance with the account only.
                storeImportance(this@MailViewModel, acc, summary, next)
            }
            updateMessageInState(summary.uid, importanceCopy(next))
        }
    }

    /**
     * The transform runs on the list entry and on the open message with that uid, so both show the
     * same change.
     */
    private fun updateMessageInState(uid: Long, transform: (MailMessageSummary) -> MailMessageSummary) {
        _uiState.update { state ->
            val updated = state.messages.map { if (it.uid == uid) transform(it) else it }
            // Any open message other than the updated one is dropped from the state.
            val updatedSelected = state.selectedMessage
                ?.takeIf { it.summary.uid == uid }
                ?.let { it.copy(summary = transform(it.summary)) }
            state.copy(messages = updated, selectedMessage = updatedSelected)
        }
    }

    fun archiveMessage(summary: MailMessageSummary) {
        // The message's own folderFullName is used, not the selected folder, so this works for any
        // summary.
        performOnMessage(summary) { acc, config, folders ->
            repository.archiveMessage(acc, config, folders, summary.folderFullName, summary.uid)
        }
    }

    fun deleteMessage(summary: MailMessageSummary) {
        performOnMessage(summary) { acc, config, folders ->
            repository.deleteMessage(acc, config, folders, summary.folderFullName, summary.uid)
        }
    }

    /**
     * The folder list is captured when the method is called and passed to the action; on success
     * the message leaves the list by uid and is closed if it was open.
     */
    private fun performOnMessage(
        summary: MailMessageSummary,
        action: (MailAccount, ServerConfig, List<MailFolder>) -> Unit,
    ) {
        val acc = account ?: return
        val config = serverConfig ?: return
        val folders = _uiState.value.folders
        viewModelScope.launch {
            try {
                // runOnMessageAction runs the action on the IO dispatcher; the state changes only
                // if it returns without throwing.
                withContext(Dispatchers.IO) { runOnMessageAction(action, acc, config, folders) }
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.filter { it.uid != summary.uid },
                        selectedMessage = state.selectedMessage?.takeIf { it.summary.uid != summary.uid },
                    )
                }
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun toggleSelection(uid: Long) {
        _uiState.update { state ->
            val updated = state.selectedUids.toMutableSet()
            if (uid in updated) updated.remove(uid) else updated.add(uid)
            // Selection mode follows whether the set is non-empty: toggling 5 in {5} gives {} and
            // turns selectionMode off.
            state.copy(selectionMode = updated.isNotEmpty(), selectedUids = updated)
        }
    }

    fun enterSelectionMode(uid: Long) {
        // Replaces any earlier selection with this single uid.
        _uiState.update { it.copy(selectionMode = true, selectedUids = setOf(uid)) }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectionMode = false, selectedUids = emptySet()) }
    }

    fun batchArchive() {
        batchAction { archiveMessage(it) }
    }

    fun batchDelete() {
        batchAction { deleteMessage(it) }
    }

    fun batchMarkRead() {
        batchAction { summary ->
            if (!summary.isSeen) toggleSeen(summary)
        }
    }

    private fun batchAction(action: (MailMessageSummary) -> Unit) {
        // Selected uids with no matching message in the current list are skipped.
        val selected = _uiState.value.messages.filter { it.uid in _uiState.value.selectedUids }
        // Each action launches its own coroutine and returns at once, so the actions run in
        // parallel and the selection is cleared at once, before any of them finish.
        selected.forEach { action(it) }
        clearSelection()
    }

    fun createFolder(name: String) {
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { createServerFolder(this@MailViewModel, acc, config, name) }
                // The folder list is reloaded only after the server call succeeded.
                refreshFolders()
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun deleteFolder(fullName: String) {
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteServerFolder(this@MailViewModel, acc, config, fullName) }
                // As with createFolder, the list is reloaded only after a successful server
                // delete.
                refreshFolders()
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun renameFolder(fullName: String, newName: String) {
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.renameFolder(acc, config, fullName, newName) }
                // After a successful rename, the list is reloaded to pick up the new name.
                refreshFolders()
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * refreshFolders launches a new coroutine, so callers continue without waiting for the new
     * list.
     */
    private fun refreshFolders() {
        val acc = account ?: return
        val config = serverConfig ?: return
        viewModelScope.launch {
            val folders = withContext(Dispatchers.IO) { listLoginFolders(acc, config) }
            _uiState.update { it.copy(folders = folders) }
        }
    }

    fun refreshContacts() {
        val acc = account ?: return
        viewModelScope.launch {
            // Contacts are looked up by the account's email address.
            val contacts = withContext(Dispatchers.IO) { loadLoginContacts(acc.email) }
            _uiState.update { it.copy(contacts = contacts) }
        }
    }

    fun addContact(name: String, email: String) {
        val acc = account ?: return
        viewModelScope.launch {
            try {
                val contact = withContext(Dispatchers.IO) { addAccountContact(this@MailViewModel, acc, name, email) }
                // The returned contact is appended to the list already shown, without reloading
                // all contacts.
                _uiState.update { it.copy(contacts = it.contacts + contact) }
            } catch (error: Exception) {
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        credentialStore.setBiometricEnabled(enabled)
        _uiState.update { it.copy(biometricEnabled = enabled) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        credentialStore.setNotificationsEnabled(enabled)
        _uiState.update { it.copy(notificationsEnabled = enabled) }
    }

    fun setNotificationVibrationEnabled(enabled: Boolean) {
        credentialStore.setNotificationVibrationEnabled(enabled)
        _uiState.update { it.copy(notificationVibrationEnabled = enabled) }
    }

    fun setNotificationPopupsEnabled(enabled: Boolean) {
        credentialStore.setNotificationPopupsEnabled(enabled)
        _uiState.update { it.copy(notificationPopupsEnabled = enabled) }
    }

    /**
     * The state reads the value back from the store instead of using raw, so it shows exactly what
     * the store kept; the quiet-hour, interval and signature setters below do the same.
     */
    fun setVipContacts(raw: String) {
        credentialStore.setVipContacts(raw)
        _uiState.update { it.copy(vipContacts = credentialStore.vipContactsRaw()) }
    }

    fun setQuietHoursEnabled(enabled: Boolean) {
        credentialStore.setQuietHoursEnabled(enabled)
        _uiState.update { it.copy(quietHoursEnabled = enabled) }
    }

    fun setQuietHoursStart(value: String) {
        credentialStore.setQuietHoursStart(value)
        _uiState.update { it.copy(quietHoursStart = credentialStore.quietHoursStartRaw()) }
    }

    fun setQuietHoursEnd(value: String) {
        credentialStore.setQuietHoursEnd(value)
        _uiState.update { it.copy(quietHoursEnd = credentialStore.quietHoursEndRaw()) }
    }

    fun setSmartDigestEnabled(enabled: Boolean) {
        credentialStore.setSmartDigestEnabled(enabled)
        _uiState.update { it.copy(smartDigestEnabled = enabled) }
    }

    fun setImportantOnlyEnabled(enabled: Boolean) {
        credentialStore.setImportantOnlyEnabled(enabled)
        _uiState.update { it.copy(importantOnlyEnabled = enabled) }
    }

    fun setSyncIntervalMinutes(minutes: Int) {
        credentialStore.setSyncIntervalMinutes(minutes)
        // Background work is rescheduled with the stored interval, not with the argument.
        MailWorkScheduler.scheduleAll(getApplication(), credentialStore.syncIntervalMinutes())
        _uiState.update { it.copy(syncIntervalMinutes = credentialStore.syncIntervalMinutes()) }
    }

    fun setSignature(signature: String) {
        credentialStore.setSignature(signature)
        _uiState.update { it.copy(signature = credentialStore.signature()) }
    }

    fun setDarkThemeEnabled(enabled: Boolean) {
        credentialStore.setDarkThemeEnabled(enabled)
        _uiState.update { it.copy(darkThemeEnabled = enabled) }
    }

    fun startCompose() {
        // The stored signature comes first; only when it is blank is the profile's signatureBody
        // used.
        val sig = credentialStore.signature().ifBlank { _uiState.value.profile?.signatureBody.orEmpty() }
        // The signature follows two blank lines and a "--" line: "Best regards" gives
        // "\n\n--\nBest regards"; with no signature the body starts empty.
        val body = if (sig.isNotBlank()) "\n\n--\n$sig" else ""
        _uiState.update { it.copy(compose = ComposeRequest(body = body)) }
    }

    fun startReply(mode: ComposeMode = ComposeMode.REPLY) {
        // A reply needs an open message; without one the method does nothing.
        val detail = _uiState.value.selectedMessage ?: return
        // The IMAP client's date format is passed as a (Long) -> String function. No account or
        // config is checked here.
        _uiState.update { it.copy(compose = repository.buildReply(detail, ImapDateFormatter(imapClient), mode)) }
    }

    fun updateCompose(compose: ComposeRequest) {
        _uiState.update { it.copy(compose = compose) }
    }

    fun cancelCompose() {
        // Any pending AI preview is dropped together with the draft.
        _uiState.update { it.copy(compose = null, aiPreview = null) }
    }

    fun sendCompose() {
        val acc = account ?: return
        val config = serverConfig ?: return
        val compose = _uiState.value.compose ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // autoAddSentContacts runs on IO; if it throws, the draft stays open and the error
                // is shown.
                withContext(Dispatchers.IO) {
                    autoAddSentContacts(acc, config, compose)
                }
                _uiState.update { it.copy(isLoading = false, compose = null) }
                // After the draft is closed, scheduled sending runs immediately, followed by a
                // folder refresh and a contact refresh.
                MailWorkScheduler.runScheduledSendNow(getApplication())
                refresh()
                refreshContacts()
            } catch (error: Exception) {
                _uiState.update { it.copy(isLoading = false, error = error.message ?: "Senden fehlgeschlagen") }
            }
        }
    }

    fun scheduleCompose(delayMinutes: Long) {
        val acc = account ?: return
        val compose = _uiState.value.compose ?: return
        // Only an empty recipient field is rejected here; the text of to is not checked any
        // further.
        if (compose.to.isBlank()) {
            _uiState.update { it.copy(error = "Empfänger fehlt") }
            return
        }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The due time is now plus delayMinutes * 60000 ms: 15 minutes adds 900000 ms.
                    repository.scheduleMail(acc.email, compose, System.currentTimeMillis() + delayMinutes * 60000L)
                }
            } catch (error: Exception) {
                // A draft whose attachment cannot be read is not stored, and the compose screen
                // stays open.
                _uiState.update { it.copy(error = error.message ?: "Planen fehlgeschlagen") }
                return@launch
            }
            // On success the draft closes, the pending count is recounted and background work is
            // rescheduled so the queued mail is picked up.
            _uiState.update { it.copy(compose = null) }
            refreshScheduledCount()
            MailWorkScheduler.scheduleAll(getApplication(), credentialStore.syncIntervalMinutes())
        }
    }

    fun snoozeMessage(summary: MailMessageSummary, delayMinutes: Long) {
        val acc = account ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                snoozeInRepository(acc, summary, delayMinutes)
            }
            // The confirmation "Erinnerung geplant" is shown through the error field.
            _uiState.update { it.copy(error = "Erinnerung geplant") }
            MailWorkScheduler.scheduleAll(getApplication(), credentialStore.syncIntervalMinutes())
        }
    }

    fun requestAiAssist(action: AiAction) {
        val compose = _uiState.value.compose ?: return
        // A blank body is rejected before any request, with a hint to enter text first.
        if (compose.body.isBlank()) {
            _uiState.update { it.copy(error = "Bitte zuerst Text eingeben") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(aiLoading = true, error = null) }
            try {
                val result = withContext(Dispatchers.IO) { repository.aiAssist(action.apiName, compose.body) }
                // The result is kept as a preview labelled with the action; the draft is unchanged
                // until applyAiPreview.
                _uiState.update { it.copy(aiLoading = false, aiPreview = AiPreview(result, action.label)) }
            } catch (error: Exception) {
                _uiState.update { it.copy(aiLoading = false, error = error.message ?: "KI nicht erreichbar") }
            }
        }
    }

    fun applyAiPreview() {
        val preview = _uiState.value.aiPreview ?: return
        val compose = _uiState.value.compose ?: return
        // The whole body is replaced with the preview text, and the preview is cleared in the same
        // update.
        _uiState.update { it.copy(aiPreview = null, compose = compose.copy(body = preview.text)) }
    }

    fun dismissAiPreview() {
        _uiState.update { it.copy(aiPreview = null) }
    }

    /**
     * Without an account this returns an empty list and makes no search; otherwise the search runs
     * on IO for the account's email.
     */
    suspend fun suggestContacts(query: String): List<Contact> {
        val acc = account ?: return emptyList()
        return withContext(Dispatchers.IO) {
            repository.searchContacts(acc.email, query)
        }
    }

    /**
     * Dates are formatted with the IMAP client's own formatter.
     */
    fun formatDate(epochMs: Long): String = imapClient.formatDate(epochMs)

    internal fun refreshScheduledCount() {
        val acc = account ?: return
        viewModelScope.launch {
            // The count is the size of the pending scheduled mails for the account's email.
            val count = withContext(Dispatchers.IO) { repository.pendingScheduledMails(acc.email).size }
            _uiState.update { it.copy(pendingScheduledCount = count) }
        }
    }

    // Groups messages by normalized subject and participants; each thread is shown as its newest message.
    internal fun groupConversations(messages: List<MailMessageSummary>): List<MailMessageSummary> {
        val grouped = messages.groupBy { it.subject.replace(Regex("^(re|aw|fwd|wg):\\s*", RegexOption.IGNORE_CASE), "").trim().lowercase() + "|" + listOf(it.from, it.to).joinToString(",").lowercase().replace(Regex("\\s+"), "") }
        return grouped.values.map { thread ->
            val latest = thread.maxBy { it.date }
            if (thread.size > 1) {
                // A thread of 3 is shown with subject "Angebot (3)" and a preview starting
                // "Konversation mit 3 Nachrichten - ".
                latest.copy(
                    subject = "${latest.subject} (${thread.size})",
                    preview = "Konversation mit ${thread.size} Nachrichten - ${latest.preview}",
                )
            } else {
                latest
            }
        }.sortedWith(NewestFirstComparator())
    }

    private companion object {
        /**
         * TAG is the log tag for login errors; LOGIN_TIMEOUT_MS bounds the whole login at 30000
         * ms.
         */
        private const val TAG = "LeviMail"
        private const val LOGIN_TIMEOUT_MS = 30_000L
    }
}
