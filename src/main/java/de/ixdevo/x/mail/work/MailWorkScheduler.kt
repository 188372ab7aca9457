package de.ixdevo.x.mail.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Registers the app's recurring background jobs with WorkManager under fixed unique names, and
 * offers a one-off trigger for the scheduled-send job. With the UPDATE policy, repeated calls to
 * scheduleAll change the existing periodic jobs in place rather than adding duplicates, so it can
 * be called again whenever the sync interval changes.
 */
object MailWorkScheduler {

    fun scheduleAll(context: Context, intervalMinutes: Int) {
        val appContext = context.applicationContext
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            SYNC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<MailSyncWorker>(
                intervalMinutes.coerceAtLeast(15).toLong(),
                TimeUnit.MINUTES,
            ).build(),
        )

        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            SCHEDULED_SEND_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ScheduledSendWorker>(
                15,
                TimeUnit.MINUTES,
            ).build(),
        )

        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            SNOOZE_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<SnoozeWorker>(
                15,
                TimeUnit.MINUTES,
            ).build(),
        )
    }

    fun runScheduledSendNow(context: Context) {
        // The separate unique name lets this run beside the periodic send job, and REPLACE swaps a
        // still-pending one-off run for a fresh one.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "$SCHEDULED_SEND_WORK-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ScheduledSendWorker>().build(),
        )
    }

    private const val SYNC_WORK = "levi-mail-sync"
    private const val SCHEDULED_SEND_WORK = "levi-mail-scheduled-send"
    private const val SNOOZE_WORK = "levi-mail-snooze"
}
