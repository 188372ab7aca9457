/*
 * Runs IMAP work against one JavaMail Store shared by all callers, and reconnects and retries when
 * a failure looks like a dropped connection. withStore asks obtainStore for a store. obtainStore
 * reuses the cached store only when the account email, host, port and security all match and a
 * cheap folder probe succeeds; otherwise it closes that store and connects anew. A connection-type
 * failure clears the cache, waits with exponential backoff and retries with a forced reconnect, up
 * to four attempts. Any other failure is wrapped in an IllegalStateException carrying a German
 * message from MailConnectionHelper.
 */
package de.ixdevo.x.mail.mail

import android.util.Log
import de.ixdevo.x.mail.model.MailAccount
import de.ixdevo.x.mail.model.MailSecurity
import de.ixdevo.x.mail.model.ServerConfig
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import com.sun.mail.iap.ConnectionException
import javax.mail.FolderClosedException
import javax.mail.MessagingException
import javax.mail.StoreClosedException
import javax.mail.Store

/**
 * Zentrale IMAP-Verbindungsverwaltung mit automatischer Wiederverbindung,
 * Connection-Pooling (einfacher Single-Cache) und Fehlerkennung bei
 * abgebrochenen Verbindungen.
 */
object ImapConnectionManager {
    private const val TAG = "XMail"
    private const val MAX_RETRIES = 4
    private const val BASE_BACKOFF_MS = 500L
    private const val MAX_BACKOFF_MS = 8_000L

    /**
     * Volatile, so every thread sees the latest reference. There is no lock, so two threads can
     * still connect at the same time, and the last one to finish wins the slot.
     */
    @Volatile
    private var cached: CachedConnection? = null
    private val activeOperations = AtomicInteger(0)

    /**
     * Holds the single open connection together with the account key and config it was opened for,
     * which obtainStore compares to decide on reuse.
     */
    private data class CachedConnection(
        val accountKey: String,
        val store: Store,
        val config: ServerConfig,
        var lastUsedMs: Long = System.currentTimeMillis()
    )

    fun <T> withStore(
        account: MailAccount,
        config: ServerConfig,
        block: (Store) -> T
    ): T {
        activeOperations.incrementAndGet()
        try {
            var lastError: Exception? = null
            // The block can run more than once, because a connection error thrown from inside it
            // triggers a retry. Side effects in the block should allow for that.
            for (attempt in 0 until MAX_RETRIES) {
                try {
                    // Retries skip the cache, so a store that just failed is never handed out
                    // again.
                    val store = obtainStore(account, config, forceReconnect = attempt > 0)
                    try {
                        return block(store)
                    } catch (e: Exception) {
                        if (isConnectionError(e)) {
                            invalidate("Operation fehlgeschlagen: ${e.javaClass.simpleName}")
                            lastError = e
                            // On the last attempt, a connection error is rethrown to the outer
                            // catch, which wraps it.
                            if (attempt < MAX_RETRIES - 1) {
                                backoff(attempt)
                                continue
                            }
                        }
                        throw e
                    }
                } catch (e: Exception) {
                    lastError = e
                    // Errors that do not look like connection problems, such as a refused login,
                    // fail at once without retrying.
                    if (attempt >= MAX_RETRIES - 1 || !isConnectionError(e)) {
                        throw IllegalStateException(
                            MailConnectionHelper.toGermanError(
                                e,
                                config.imapHost,
                                config.imapPort
                            ),
                            e
                        )
                    }
                    invalidate("Verbindungsfehler Versuch ${attempt + 1}")
                    backoff(attempt)
                }
            }
            throw IllegalStateException(
                MailConnectionHelper.toGermanError(
                    lastError ?: MessagingException("IMAP-Verbindung fehlgeschlagen"),
                    config.imapHost,
                    config.imapPort
                ),
                lastError
            )
        } finally {
            activeOperations.decrementAndGet()
        }
    }

    /**
     * Because this goes through withStore, a dead server can cost three backoff sleeps
     * (500+1000+2000 ms) before it returns false.
     */
    fun healthCheck(account: MailAccount, config: ServerConfig): Boolean = try {
        withStore(account, config) { store ->
            val inbox = store.defaultFolder
            inbox.list().isNotEmpty() || inbox.exists()
        }
    } catch (e: Throwable) {
        false
    }

    fun invalidate(reason: String? = null) {
        val current = cached ?: return
        reason?.let { Log.w(TAG, "IMAP-Session invalidiert: $it") }
        // Errors from closing an already broken store are ignored.
        runCatching { current.store.close() }
        // Another thread may have replaced the volatile cache meanwhile; only clear it if it still
        // holds the same connection.
        if (cached === current) {
            cached = null
        }
    }

    fun disconnectAll() {
        invalidate("disconnectAll")
    }

    private fun obtainStore(
        account: MailAccount,
        config: ServerConfig,
        forceReconnect: Boolean
    ): Store {
        val key = accountKey(account)
        val existing = cached
        // Reuse compares only the normalised email and host:port:security, so a changed password
        // alone does not force a new login.
        if (!forceReconnect && existing != null &&
            existing.accountKey == key &&
            configKey(existing.config) == configKey(config)
        ) {
            if (isHealthy(existing.store)) {
                existing.lastUsedMs = System.currentTimeMillis()
                return existing.store
            }
            invalidate("Health-Check fehlgeschlagen")
        } else if (existing != null) {
            invalidate("Account oder Server gewechselt")
        }

        val session = MailConnectionHelper.createImapSession(config)
        val protocol = if (config.imapSecurity == MailSecurity.SSL) "imaps" else "imap"
        val store = session.getStore(protocol)
        Log.i(TAG, "IMAP-Verbindung zu ${config.imapHost}:${config.imapPort} ($protocol)")
        // If connect throws, the cache stays empty, because any earlier entry was already
        // invalidated above.
        store.connect(config.imapHost, config.imapPort, account.email, account.password)
        cached = CachedConnection(key, store, config)
        return store
    }

    private fun isHealthy(store: Store): Boolean = try {
        if (store.isConnected) {
            val inbox = store.defaultFolder
            inbox.exists() || inbox.list().isNotEmpty()
        } else {
            false
        }
    } catch (e: Throwable) {
        false
    }

    private fun isConnectionError(e: Throwable): Boolean {
        // Walks the exception and each of its causes until the cause is null.
        val chain = generateSequence(e) { it.cause }
        val msg = chain
            .mapNotNull { it.message }
            .joinToString(" ")
            .lowercase()
        // An IOException anywhere in the cause chain, a dropped IMAP connection or a closed folder
        // or store counts as a connection error, whatever its message. Other MessagingExceptions,
        // such as a refused login, are only matched by the text below.
        if (chain.any {
                it is IOException || it is ConnectionException || it is FolderClosedException || it is StoreClosedException
            }
        ) {
            return true
        }
        // Fallback match on the combined lowercased messages, for example "Connection reset by
        // peer" matches "connection".
        return listOf("connection", "closed", "timeout", "reset", "broken pipe", "not connected")
            .any { msg.contains(it) }
    }

    private fun backoff(attempt: Int) {
        // Doubles per attempt: 500, 1000, 2000 ms for attempts 0 to 2. The 8000 ms cap would first
        // apply at attempt 4.
        val delay = (BASE_BACKOFF_MS shl attempt).coerceAtMost(MAX_BACKOFF_MS)
        Thread.sleep(delay)
    }

    private fun accountKey(a: MailAccount): String =
        a.email.trim().lowercase()

    private fun configKey(c: ServerConfig): String =
        "${c.imapHost}:${c.imapPort}:${c.imapSecurity}"
}
