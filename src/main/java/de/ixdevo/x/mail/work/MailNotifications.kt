package de.ixdevo.x.mail.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import de.ixdevo.x.mail.MainActivity
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import java.util.Calendar

/**
 * Benachrichtigungen der App. Neue Mails richten sich nach den Einstellungen im
 * SecureCredentialStore: an/aus, Vibration, Pop-ups, Ruhezeiten (VIP-Absender kommen trotzdem
 * durch), nur Wichtiges und Smart-Digest (mehrere neue Mails als eine Sammelmeldung).
 */
object MailNotifications {
    const val CHANNEL_MAIL = "mail_alert"
    const val CHANNEL_MAIL_NO_VIBRATION = "mail_popup"
    const val CHANNEL_MAIL_SILENT = "mail_silent"
    const val CHANNEL_SYSTEM = "system"
    const val CHANNEL_REMINDER = "reminder"
    private const val ID_NEW_MAIL = 2000
    private const val ID_SYNC_ERROR = 1001

    fun ensureChannels(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_MAIL, "Neue Mails", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(true) },
                NotificationChannel(CHANNEL_MAIL_NO_VIBRATION, "Neue Mails ohne Vibration", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(false) },
                NotificationChannel(CHANNEL_MAIL_SILENT, "Neue Mails (still)", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_SYSTEM, "System", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_REMINDER, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    fun showNewMail(
        ctx: Context,
        email: String,
        inbox: MailFolder,
        newMessages: List<MailMessageSummary>,
        unreadCount: Int,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val store = SecureCredentialStore(ctx)
        if (!store.notificationsEnabled()) return
        val vips = store.vipContacts()
        fun isVip(m: MailMessageSummary) = senderAddress(m.from) in vips
        var messages = newMessages
        if (store.importantOnlyEnabled()) {
            messages = messages.filter { isVip(it) || it.isFlagged || it.importance >= ImportanceLevel.HIGH }
        }
        // In quiet hours only VIP senders get through.
        if (store.quietHoursEnabled() && inQuietHours(store.quietHoursStart(), store.quietHoursEnd(), nowMs)) {
            messages = messages.filter(::isVip)
        }
        if (messages.isEmpty()) return
        val channel = when {
            !store.notificationPopupsEnabled() -> CHANNEL_MAIL_SILENT
            store.notificationVibrationEnabled() -> CHANNEL_MAIL
            else -> CHANNEL_MAIL_NO_VIBRATION
        }
        if (store.smartDigestEnabled() && messages.size > 1) {
            val style = NotificationCompat.InboxStyle().setSummaryText("$unreadCount ungelesen in ${inbox.displayName}")
            messages.take(5).forEach { style.addLine("${it.from}: ${it.subject}") }
            post(ctx, ID_NEW_MAIL, builder(ctx, channel, "${messages.size} neue Mails", email).setStyle(style).build())
        } else {
            messages.forEach { m ->
                post(
                    ctx,
                    ID_NEW_MAIL + (m.uid % 1000).toInt(),
                    builder(ctx, channel, m.from, m.subject).setSubText("$unreadCount ungelesen").build(),
                )
            }
        }
    }

    fun showSyncError(ctx: Context, text: String) {
        post(ctx, ID_SYNC_ERROR, builder(ctx, CHANNEL_SYSTEM, "Synchronisierung", text).build())
    }

    fun showSystem(ctx: Context, id: Int, title: String, text: String) {
        post(ctx, id, builder(ctx, CHANNEL_SYSTEM, title, text).build())
    }

    fun showReminder(
        ctx: Context,
        id: Int,
        accountEmail: String,
        folderFullName: String,
        uid: Long,
        sender: String,
        subject: String,
    ) {
        post(
            ctx,
            id,
            builder(ctx, CHANNEL_REMINDER, "Erinnerung: $subject", "Von $sender")
                .setSubText("$accountEmail · $folderFullName #$uid")
                .build(),
        )
    }

    /** True when the time of day lies in [start, end); a window past midnight wraps. */
    internal fun inQuietHours(start: String, end: String, nowMs: Long): Boolean {
        fun minutes(value: String) = value.substringBefore(":").toInt() * 60 + value.substringAfter(":").toInt()
        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val from = minutes(start)
        val to = minutes(end)
        return if (from <= to) now in from until to else now >= from || now < to
    }

    private fun senderAddress(from: String): String =
        from.substringAfterLast("<").substringBefore(">").trim().lowercase()

    private fun builder(ctx: Context, channel: String, title: String, text: String): NotificationCompat.Builder {
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
    }

    private fun post(ctx: Context, id: Int, notification: Notification) {
        ctx.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
    }
}
