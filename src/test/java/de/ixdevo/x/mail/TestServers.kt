package de.ixdevo.x.mail

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.ixdevo.x.mail.mail.ImapConnectionManager
import de.ixdevo.x.mail.stubs.AndroidKeyStoreProvider
import de.ixdevo.x.mail.stubs.ProviderStubServer
import jakarta.activation.CommandMap
import jakarta.activation.MailcapCommandMap
import jakarta.mail.Flags
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLog
import java.util.Date
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

/**
 * The servers on this machine: GreenMail (IMAP/SMTP) with test accounts and mail, and the provider
 * stand-in from stubs/ (autoconfig, webmail API, sign-up). Also installs the keystore stand-in.
 */
class TestServers(private val withServers: Boolean = true) : ExternalResource() {
    lateinit var greenMail: GreenMail
    lateinit var provider: ProviderStubServer

    override fun before() {
        AndroidKeyStoreProvider.install()
        ShadowLog.stream = System.out
        // One JVM runs many tests: the view model factory keeps the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The app's stored settings and mail database would otherwise carry over between tests.
        ApplicationProvider.getApplicationContext<Context>().apply {
            getSharedPreferences("sample_mail_secure", Context.MODE_PRIVATE).edit().clear().commit()
            deleteDatabase("nova_mail.db")
        }
        if (!withServers) return
        // android-mail (javax) and GreenMail's Jakarta Mail both ship com.sun/angus handlers in a
        // META-INF/mailcap; point Jakarta Activation at its own ones first.
        (CommandMap.getDefaultCommandMap() as MailcapCommandMap).apply {
            for (type in listOf("text/plain", "text/html", "text/xml", "multipart/*", "message/rfc822")) {
                val handler = type.substringAfter("/").replace("*", "mixed").let { if (type.startsWith("message")) "message_rfc822" else "${type.substringBefore("/")}_$it" }
                addMailcap("$type;; x-java-content-handler=org.eclipse.angus.mail.handlers.$handler")
            }
        }
        startMail()
        provider = ProviderStubServer(MAIL_HOST, IMAP_PORT, SMTP_PORT).start()
        provider.autoconfigDomains += DOMAIN
        provider.signatures[ANNA] = "Anna Beispiel"
        for ((email, password) in USERS) provider.users[email] = password
        try {
            seedMailbox()
        } catch (e: Exception) {
            after()
            throw e
        }
    }

    /** Starts GreenMail with the test accounts (empty mailboxes); also used to bring it back after stopMail(). */
    fun startMail() {
        greenMail = GreenMail(arrayOf(ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"), ServerSetup(IMAP_PORT, "127.0.0.1", "imap")))
        greenMail.start()
        for ((email, password) in USERS) greenMail.setUser(email, email, password)
    }

    override fun after() {
        openScenarios.forEach { runCatching { it.close() } }
        openScenarios.clear()
        // Background work started by this test must not reach into the next one.
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
        work.cancelAllWork().result.get()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline &&
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty()
        ) Thread.sleep(100)
        // The closed activity's view model may still be inside an IMAP call; let it finish before
        // the next test's GreenMail (same ports, same UIDs) comes up.
        awaitImapIdle(deadline + 15_000)
        ImapConnectionManager.disconnectAll()
        if (!withServers) return
        provider.stop()
        greenMail.stop()
    }

    /** Returns once no IMAP call of the app has run for half a second (or at the deadline). */
    fun awaitImapIdle(deadline: Long = System.currentTimeMillis() + 15_000) {
        val active = ImapConnectionManager::class.java.getDeclaredField("activeOperations").apply { isAccessible = true }.get(null) as AtomicInteger
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 500) {
            if (active.get() > 0) quietSince = System.currentTimeMillis()
            Thread.sleep(50)
        }
    }

    fun folder(email: String, name: String) =
        greenMail.managers.imapHostManager.getFolder(greenMail.managers.userManager.getUser(email), name)

    /** Subjects of the messages in a folder of an account, as GreenMail holds them. */
    fun subjects(email: String, name: String): List<String> =
        folder(email, name).messages.map { it.mimeMessage.subject }

    fun append(email: String, folderName: String, subject: String, from: String, body: String, minutesAgo: Long, seen: Boolean = false, messageId: String? = null, configure: (MimeMessage) -> Unit = {}) {
        val msg = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress(from))
            setRecipients(jakarta.mail.Message.RecipientType.TO, email)
            setSubject(subject, "UTF-8")
            sentDate = Date(System.currentTimeMillis() - minutesAgo * 60_000)
            setText(body, "UTF-8")
            configure(this)
            saveChanges()
            messageId?.let { setHeader("Message-ID", it) }
        }
        folder(email, folderName).appendMessage(msg, if (seen) Flags(Flags.Flag.SEEN) else Flags(), msg.sentDate)
    }

    private fun seedMailbox() {
        val user = greenMail.managers.userManager.getUser(ANNA)
        for (name in listOf("Sent", "Drafts", "Archive", "Trash")) greenMail.managers.imapHostManager.createMailbox(user, name)
        append(ANNA, "INBOX", "Angebot", "Ben Berger <$BEN>", "Hier ist unser Angebot.", 180, messageId = "<angebot-1@$DOMAIN>")
        append(ANNA, "INBOX", "Re: Angebot", "Ben Berger <$BEN>", "Noch eine Frage zum Angebot.", 120)
        append(ANNA, "INBOX", "AW: Angebot", "Ben Berger <$BEN>", "Letzte Version im Anhang.", 60, messageId = "<angebot-3@$DOMAIN>") {
            it.addRecipient(jakarta.mail.Message.RecipientType.CC, InternetAddress("carl@$DOMAIN"))
        }
        append(ANNA, "INBOX", "Rechnung März", "Carl Clausen <carl@$DOMAIN>", "", 30) {
            it.setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("Die Rechnung liegt bei.", "UTF-8") })
                addBodyPart(MimeBodyPart().apply {
                    setContent(ByteArray(2048) { i -> (i % 251).toByte() }, "application/pdf")
                    fileName = "rechnung.pdf"
                    disposition = jakarta.mail.Part.ATTACHMENT
                })
            })
        }
        append(ANNA, "INBOX", "Newsletter", "News <news@$DOMAIN>", "", 10, seen = true) {
            it.setContent("<html><body><h1>Neuigkeiten</h1><p>Alles neu im Dezember.</p></body></html>", "text/html; charset=UTF-8")
        }
    }

    companion object {
        const val DOMAIN = "levitest.example"
        const val MAIL_HOST = "mail.levitest.example"
        const val IMAP_PORT = 3143
        const val SMTP_PORT = 3025
        const val ANNA = "anna@levitest.example"
        const val ANNA_PASSWORD = "anna-pass-1"
        const val BEN = "ben@levitest.example"
        const val BEN_PASSWORD = "ben-pass-1"
        val USERS = listOf(ANNA to ANNA_PASSWORD, BEN to BEN_PASSWORD)
    }
}
