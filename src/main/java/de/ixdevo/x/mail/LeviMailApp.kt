package de.ixdevo.x.mail

import android.app.Application
import de.ixdevo.x.mail.work.MailNotifications

/** Legt beim Start der Anwendung die Benachrichtigungskanäle an. */
class LeviMailApp : Application() {
    override fun onCreate() {
        // Runs at process start so the channels exist before any notification is posted.
        super.onCreate()
        MailNotifications.ensureChannels(this)
    }
}
