/*
 * Runs a background mail check as a WorkManager coroutine job. With stored credentials it resolves
 * the server config, finds the inbox folder, fetches its messages, enriches and caches them, and
 * notifies about unseen messages newer than the newest UID cached before this run. On success it
 * records the sync time and tells the failure tracker. Any exception inside runCatching is counted
 * by the tracker, may raise one sync error notification, and asks WorkManager to retry.
 */
package de.ixdevo.x.mail.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.ixdevo.x.mail.data.MailRepository
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.MailAccount

class MailSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val credentials = SecureCredentialStore(applicationContext)
        // With no stored account there is nothing to sync, so it reports success instead of asking
        // for a retry.
        if (!credentials.hasCredentials()) {
            return Result.success()
        }

        val email = credentials.email.orEmpty()
        val password = credentials.password.orEmpty()
        val repo = MailRepository(applicationContext)

        return runCatching {
            val config = repo.resolveConfig(email)
            val account = MailAccount(email, password)
            val folders = repo.listFolders(account, config)
            // A missing inbox ends the block early but still counts as success, without updating
            // the sync time or the failure tracker.
            val inbox = folders.firstOrNull { it.fullName.equals("INBOX", ignoreCase = true) }
                ?: return@runCatching

            // Read before this batch is cached, so the comparison is against the earlier cache
            // state; e.g. newest cached 120 and unseen fetched UIDs 118 to 123 means only 121 to
            // 123 count as new.
            val previousNewestUid = repo.newestCachedUid(email, inbox.fullName)
            val fresh = repo.listMessages(account, config, inbox.fullName).let { batch ->
                repo.enrichWithMeta(email, batch)
            }
            repo.cacheMessages(email, fresh)

            val trulyNew = fresh
                .filter { !it.isSeen && it.uid > previousNewestUid }
                .sortedByDescending { it.date }

            if (trulyNew.isNotEmpty() && credentials.notificationsEnabled()) {
                // The count covers every unseen fetched message, not just the new ones.
                val unreadCount = fresh.count { !it.isSeen }
                MailNotifications.showNewMail(
                    applicationContext,
                    email,
                    inbox,
                    trulyNew,
                    unreadCount,
                )
            }

            credentials.setLastSyncTimeMs(System.currentTimeMillis())
            SyncFailureTracker.recordSuccess(credentials)
        }.fold(
            onSuccess = { Result.success() },
            onFailure = {
                // Notify about failing syncs only when the tracker allows it, then retry later
                SyncFailureTracker.recordFailure(credentials)
                if (SyncFailureTracker.shouldNotifySyncFailure(credentials)) {
                    SyncFailureTracker.markNotified(credentials)
                    MailNotifications.showSyncError(
                        applicationContext,
                        "Keine Synchronisation \u2014 bitte Verbindung pr\u00fcfen",
                    )
                }
                Result.retry()
            },
        )
    }
}
