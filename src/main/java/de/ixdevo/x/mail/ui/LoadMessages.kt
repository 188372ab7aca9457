/*
 * Loads a folder's messages in two phases: cached messages for the folder and query are shown
 * first, then fresh messages are fetched, enriched, cached and grouped into conversations that
 * replace them. Each blocking step runs on the IO dispatcher, and any exception from these steps
 * goes to the shared failure handler.
 */
package de.ixdevo.x.mail.ui

import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MailViewModel.loadMessages(
    account: MailAccount,
    folder: MailFolder,
    query: String,
    config: ServerConfig,
    fromReconnect: Boolean
) {
        // Reconnects skip this reset, so a reconnect neither shows the spinner nor clears an
        // existing error.
        if (!fromReconnect) _uiState.update { it.copy(isLoading = true, error = null) }
        // Tells the failure handler whether cached messages are already on screen
        var usedCache = false
        try {
            val cached = withContext(Dispatchers.IO) { loadCachedMessages(this@loadMessages, account, folder, query) }
            // A non-empty cache ends the loading state early; on a reconnect with an empty cache
            // the connection state is left unchanged.
            if (cached.isNotEmpty()) {
                usedCache = true
                _uiState.update { it.copy(messages = groupConversations(cached), isLoading = false) }
                setConnectionState(ConnectionState.SYNCING, "Lade aktuelle Mails…")
            } else if (!fromReconnect) {
                setConnectionState(ConnectionState.SYNCING)
            }

            val messages = withContext(Dispatchers.IO) {
                fetchMessagesWithTimeout(this@loadMessages, account, config, folder, query)
            }
            val enrichedMessages = withContext(Dispatchers.IO) {
                enrichMessages(this@loadMessages, account, messages)
            }
            withContext(Dispatchers.IO) {
                cacheAndSendDue(account, enrichedMessages, config)
            }
            // Success is recorded only after caching finishes, so a failed cache write is handled
            // as a connection failure.
            recordSyncSuccess()
            val threaded = groupConversations(enrichedMessages)
            _uiState.update { it.copy(messages = threaded, isLoading = false) }
            setConnectionState(ConnectionState.CONNECTED)
        } catch (e: Exception) {
            handleConnectionFailure(e, usedCache)
        }
    }
