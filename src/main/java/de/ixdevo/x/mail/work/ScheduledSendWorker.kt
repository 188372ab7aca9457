/*
 * Sends the scheduled messages that are now due for the stored account, and posts a system
 * notification with the count when at least one went out and notifications are on. Any exception
 * while resolving the config or sending is recorded through SyncFailureTracker. The tracker
 * decides whether to show a sync error, and the job then asks WorkManager to retry.
 */
package de.ixdevo.x.mail.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.ixdevo.x.mail.data.MailRepository
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.MailAccount

class ScheduledSendWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = SecureCredentialStore(applicationContext)
        // With no stored credentials there is nothing to send, so the run ends as a success rather
        // than a retry.
        if (!store.hasCredentials()) return Result.success()
        val repository = MailRepository(applicationContext)
        val email = store.email.orEmpty()
        val account = MailAccount(email, store.password.orEmpty())
        return runCatching {
            val config = repository.resolveConfig(email)
            val sent = repository.sendDueScheduled(account, config)
            if (sent > 0 && store.notificationsEnabled()) {
                MailNotifications.showSystem(applicationContext, 1002, "Geplante Mails gesendet", "$sent Nachricht(en) wurden versendet.")
            }
        }.fold(
            onSuccess = { Result.success() },
            onFailure = {
                SyncFailureTracker.recordFailure(store)
                if (SyncFailureTracker.shouldNotifySyncFailure(store)) {
                    SyncFailureTracker.markNotified(store)
                    MailNotifications.showSyncError(applicationContext, "Geplante Mails konnten nicht gesendet werden")
                }
                Result.retry()
            },
        )
    }
}
