package de.ixdevo.x.mail.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixdevo.x.mail.data.MailRegistrationForm
import de.ixdevo.x.mail.data.MailRepository
import de.ixdevo.x.mail.model.AiAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MailViewModel(
    private val repository: MailRepository,
    private val registrationApi: RegistrationApiClient
) : ViewModel() {
    private val _uiState = MutableStateFlow(MailUiState())

    fun refresh() {
        viewModelScope.launch {
            val state = _uiState.value
            // Without an account, server config or selected folder, refresh leaves the state
            // unchanged.
            val acc = state.account ?: return@launch
            val config = state.serverConfig ?: return@launch
            val folder = state.selectedFolder ?: return@launch
            val folders = withContext(Dispatchers.IO) { repository.listFolders(acc, config) }
            val messages = withContext(Dispatchers.IO) {
                // The search query is read here, after the folder listing finishes, not from the
                // snapshot above, so a query changed during that listing is still used.
                repository.listMessages(acc, config, folder.fullName, _uiState.value.searchQuery)
            }
            val enriched = withContext(Dispatchers.IO) { repository.enrichWithMeta(acc.email, messages) }
            // Using update with copy keeps every other state field unchanged.
            _uiState.update { it.copy(folders = folders, messages = enriched) }
        }
    }

    fun refreshContacts() {
        viewModelScope.launch {
            val acc = _uiState.value.account ?: return@launch
            // A failed load yields an empty contact list.
            val contacts = withContext(Dispatchers.IO) {
                runCatching { repository.loadContacts(acc.email) }.getOrDefault(emptyList())
            }
            _uiState.update { it.copy(contacts = contacts) }
        }
    }

    fun refreshFolders() {
        viewModelScope.launch {
            val state = _uiState.value
            val acc = state.account ?: return@launch
            val config = state.serverConfig ?: return@launch
            val folders = withContext(Dispatchers.IO) { repository.listFolders(acc, config) }
            _uiState.update { it.copy(folders = folders) }
        }
    }

    fun refreshScheduledCount() {
        viewModelScope.launch {
            val acc = _uiState.value.account ?: return@launch
            val count = withContext(Dispatchers.IO) { repository.pendingScheduledMails(acc.email).size }
            _uiState.update { it.copy(scheduledCount = count) }
        }
    }

    fun renameFolder(fullName: String, newName: String) {
        viewModelScope.launch {
            val state = _uiState.value
            val acc = state.account ?: return@launch
            val config = state.serverConfig ?: return@launch
            // The folder list is reloaded only when the rename returns true.
            if (withContext(Dispatchers.IO) { repository.renameFolder(acc, config, fullName, newName) }) {
                refreshFolders()
            }
        }
    }

    fun requestAiAssist(action: AiAction) {
        // Without an open draft no request is made; the body is taken as it is now.
        val compose = _uiState.value.compose ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.aiAssist(action.apiName, compose.body) }
            _uiState.update { it.copy(aiSuggestion = result) }
        }
    }

    fun requestRegistration(form: MailRegistrationForm) {
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) { registrationApi.requestRegistration(form) }
            _uiState.update { it.copy(registrationMessage = message) }
        }
    }

    fun scheduleCompose(delayMinutes: Long) {
        val acc = _uiState.value.account ?: return
        // The account and draft are taken before launching, so later edits to the draft don't
        // change what gets scheduled.
        val compose = _uiState.value.compose ?: return
        viewModelScope.launch {
            // The delay is given in minutes; the send time is in epoch milliseconds.
            withContext(Dispatchers.IO) {
                // For example, a delay of 15 minutes gives now + 900000 ms.
                repository.scheduleMail(acc.email, compose, System.currentTimeMillis() + delayMinutes * 60000L)
            }
            // This runs only after scheduleMail has returned.
            refreshScheduledCount()
        }
    }
}
