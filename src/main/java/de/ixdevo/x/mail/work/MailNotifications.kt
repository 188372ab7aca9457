package de.ixdevo.x.mail.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import de.ixdevo.x.mail.MainActivity
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import java.util.Calendar

/**
 * Benachrichtigungen der App, alle abschaltbar über "Benachrichtigungen". Neue Mails folgen den
 * Einstellungen im SecureCredentialStore: wichtig sind VIP-Absender und Mails mit Stichworten wie
 * Rechnung, Termin, dringend, Frist. Wichtige Mails kommen mit Pop-ups als Heads-up
 * (IMPORTANCE_HIGH, mit Vibration nach Einstellung); in Ruhezeiten bleiben normale Mails still;
 * "Nur wenn wichtig" lässt nur wichtige Mails durch; Smart-Digest fasst mehrere neue Mails zusammen.
 */
object MailNotifications {
    const val CHANNEL_IMPORTANT = "mail_important"
    const val CHANNEL_IMPORTANT_NO_VIBRATION = "mail_important_quiet"
    const val CHANNEL_MAIL = "mail"
    const val CHANNEL_MAIL_SILENT = "mail_silent"
    const val CHANNEL_SYSTEM = "system"
    const val CHANNEL_REMINDER = "reminder"
    private const val ID_NEW_MAIL = 2000
    private const val ID_SYNC_ERROR = 1001
    private val KEYWORDS = listOf("rechnung", "termin", "dringend", "frist")
    private val IMPORTANT_VIBRATION = longArrayOf(0, 400, 200, 400)

    fun ensureChannels(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_IMPORTANT, "Wichtige Mails", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(true); vibrationPattern = IMPORTANT_VIBRATION },
                NotificationChannel(CHANNEL_IMPORTANT_NO_VIBRATION, "Wichtige Mails ohne Vibration", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(false) },
                NotificationChannel(CHANNEL_MAIL, "Neue Mails", NotificationManager.IMPORTANCE_DEFAULT),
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
        val vips = store.vipContacts()
        fun important(m: MailMessageSummary) = senderAddress(m.from) in vips ||
            KEYWORDS.any { m.subject.contains(it, ignoreCase = true) || m.preview.contains(it, ignoreCase = true) }
        val messages = if (store.importantOnlyEnabled()) newMessages.filter(::important) else newMessages
        if (messages.isEmpty()) return
        val quiet = store.quietHoursEnabled() && inQuietHours(store.quietHoursStart(), store.quietHoursEnd(), nowMs)
        fun channel(group: List<MailMessageSummary>) = when {
            group.any(::important) && store.notificationPopupsEnabled() ->
                if (store.notificationVibrationEnabled()) CHANNEL_IMPORTANT else CHANNEL_IMPORTANT_NO_VIBRATION
            quiet -> CHANNEL_MAIL_SILENT
            else -> CHANNEL_MAIL
        }
        if (store.smartDigestEnabled() && messages.size > 1) {
            val style = NotificationCompat.InboxStyle().setSummaryText("$unreadCount ungelesen in ${inbox.displayName}")
            messages.take(5).forEach { style.addLine("${it.from}: ${it.subject}") }
            post(ctx, ID_NEW_MAIL, builder(ctx, channel(messages), "${messages.size} neue Mails", email).setStyle(style), store)
        } else {
            messages.forEach { m ->
                post(ctx, ID_NEW_MAIL + (m.uid % 1000).toInt(), builder(ctx, channel(listOf(m)), m.from, m.subject).setSubText("$unreadCount ungelesen"), store)
            }
        }
    }

    fun showSyncError(ctx: Context, text: String) {
        post(ctx, ID_SYNC_ERROR, builder(ctx, CHANNEL_SYSTEM, "Synchronisierung", text))
    }

    fun showSystem(ctx: Context, id: Int, title: String, text: String) {
        post(ctx, id, builder(ctx, CHANNEL_SYSTEM, title, text))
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
                .setSubText("$accountEmail · $folderFullName #$uid"),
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
            // Before Android 8 the pattern is set per notification instead of on the channel.
            .apply { if (channel == CHANNEL_IMPORTANT) setVibrate(IMPORTANT_VIBRATION) }
    }

    /** Nothing is posted while notifications are switched off; a caller may hand in its open store. */
    private fun post(ctx: Context, id: Int, notification: NotificationCompat.Builder, store: SecureCredentialStore = SecureCredentialStore(ctx)) {
        if (!store.notificationsEnabled()) return
        ctx.getSystemService(NotificationManager::class.java)!!.notify(id, notification.build())
    }
}
