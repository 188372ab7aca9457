/*
 * Posts a reminder notification for each snoozed message whose due time has passed, then removes
 * that entry.
 */
package de.ixdevo.x.mail.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.ixdevo.x.mail.data.local.openAppDatabase

class SnoozeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = openAppDatabase(applicationContext)
        try {
            // Each entry is deleted right after its reminder is shown, so later runs do not repeat
            // it. The key's hash is used as the notification id.
            db.snoozedMessageDao().due(System.currentTimeMillis()).forEach { item ->
                MailNotifications.showReminder(
                    applicationContext,
                    item.key.hashCode(),
                    item.accountEmail,
                    item.folderFullName,
                    item.uid,
                    item.sender,
                    item.subject,
                )
                db.snoozedMessageDao().delete(item.key)
            }
        } finally {
            // This instance is opened for the run alone.
            db.close()
        }
        return Result.success()
    }
}
