package de.ixdevo.x.mail.work

import android.content.Context
import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.ixdevo.x.mail.data.local.AppDatabase

class SnoozeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a migration path, Room drops and recreates the tables, losing pending snoozes.
        val db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "nova_mail.db")
            .fallbackToDestructiveMigration()
            .build()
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
            // Deleted only after the reminder is shown, so a throw in between repeats it rather
            // than losing it.
            db.snoozedMessageDao().delete(item.key)
        }
        return Result.success()
    }
}
