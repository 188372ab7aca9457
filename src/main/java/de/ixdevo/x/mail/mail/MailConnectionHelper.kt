/*
 * Builds JavaMail sessions for IMAP and SMTP from a ServerConfig, and turns connection failures
 * into German messages for the user. Each create method fills a fresh Properties through its apply
 * method and passes it to Session.getInstance, so no state is shared between sessions. Both apply
 * methods set the same 15-second timeouts from the constants at the end. Both also install the
 * socket factory from TlsHelper. toGermanError is meant for catch blocks: it logs the throwable,
 * then picks a message from the exception type and the text of the root cause.
 */
package de.ixdevo.x.mail.mail

import android.util.Log
import de.ixdevo.x.mail.model.MailSecurity
import de.ixdevo.x.mail.model.ServerConfig
import java.net.SocketTimeoutException
import java.util.Properties
import javax.mail.AuthenticationFailedException
import javax.mail.MessagingException
import javax.mail.Session
import javax.net.ssl.SSLException

private const val TAG = "AcmeMail"

/**
 * Gemeinsame Verbindungslogik für IMAP und SMTP.
 */
object MailConnectionHelper {

    // ── Properties ───────────────────────────────────────────────────────────

    fun applyImapProperties(props: Properties, config: ServerConfig) {
        // The security mode picks the key prefix, and every later key uses it, so the keys match
        // the protocol the store opens with. SSL gives "imaps"; anything else gives "imap". For
        // example, STARTTLS yields mail.imap.starttls.enable = "true" and mail.imap.ssl.enable =
        // "false".
        val proto = if (config.imapSecurity == MailSecurity.SSL) "imaps" else "imap"
        props["mail.store.protocol"] = proto

        props["mail.$proto.host"]               = config.imapHost
        props["mail.$proto.port"]               = config.imapPort.toString()
        props["mail.$proto.ssl.enable"]         = (config.imapSecurity == MailSecurity.SSL).toString()
        props["mail.$proto.starttls.enable"]    = (config.imapSecurity == MailSecurity.STARTTLS).toString()
        // With starttls.required, JavaMail fails the connection instead of continuing in clear
        // text when the server does not offer STARTTLS.
        props["mail.$proto.starttls.required"]  = (config.imapSecurity == MailSecurity.STARTTLS).toString()

        // Values are milliseconds stored as strings. JavaMail parses them into ints when it opens
        // the socket.
        props["mail.$proto.connectiontimeout"] = CONNECT_TIMEOUT_MS.toString()
        props["mail.$proto.timeout"]           = READ_TIMEOUT_MS.toString()
        props["mail.$proto.writetimeout"]      = WRITE_TIMEOUT_MS.toString()

        // Eigene TLS-SocketFactory, kein Fallback
        props["mail.$proto.ssl.socketFactory"]         = TlsHelper.sslSocketFactory()
        // With fallback off, a failure in the custom factory is not retried on a plain socket.
        props["mail.$proto.ssl.socketFactory.fallback"] = "false"
        props["mail.$proto.ssl.trust"]                 = config.imapHost
        // After the handshake, JavaMail also compares the server certificate with the host name,
        // on top of the chain check in TlsHelper.
        props["mail.$proto.ssl.checkserveridentity"]   = "true"

        props["mail.$proto.ssl.socketFactory.port"] = config.imapPort.toString()
    }

    /**
     * The SMTP prefix is fixed at mail.smtp even in SSL mode, where ssl.enable makes the
     * connection use TLS from the first byte.
     */
    fun applySmtpProperties(props: Properties, config: ServerConfig) {
        props["mail.transport.protocol"] = "smtp"
        props["mail.smtp.host"]          = config.smtpHost
        props["mail.smtp.port"]          = config.smtpPort.toString()
        // auth makes JavaMail log in with the user and password passed to Transport.connect;
        // SmtpClient passes the account's address and password.
        props["mail.smtp.auth"]          = "true"

        props["mail.smtp.ssl.enable"]        = (config.smtpSecurity == MailSecurity.SSL).toString()
        props["mail.smtp.starttls.enable"]   = (config.smtpSecurity == MailSecurity.STARTTLS).toString()
        props["mail.smtp.starttls.required"] = (config.smtpSecurity == MailSecurity.STARTTLS).toString()

        props["mail.smtp.connectiontimeout"]  = CONNECT_TIMEOUT_MS.toString()
        props["mail.smtp.timeout"]            = READ_TIMEOUT_MS.toString()
        props["mail.smtp.writetimeout"]       = WRITE_TIMEOUT_MS.toString()

        props["mail.smtp.ssl.socketFactory"]         = TlsHelper.sslSocketFactory()
        props["mail.smtp.ssl.socketFactory.fallback"] = "false"
        props["mail.smtp.ssl.trust"]                 = config.smtpHost
        props["mail.smtp.ssl.checkserveridentity"]   = "true"
    }

    // ── Session ──────────────────────────────────────────────────────────────

    fun createImapSession(config: ServerConfig): Session {
        val props = Properties()
        applyImapProperties(props, config)
        // getInstance, unlike getDefaultInstance, creates a new session on each call, so one
        // account's settings never leak into another's.
        return Session.getInstance(props)
    }

    fun createSmtpSession(config: ServerConfig): Session {
        val props = Properties()
        applySmtpProperties(props, config)
        return Session.getInstance(props)
    }

    // ── Fehlermeldungen auf Deutsch ──────────────────────────────────────────

    fun toGermanError(e: Throwable, host: String, port: Int): String {
        // The full throwable is logged here because the returned text keeps neither the stack
        // trace nor the cause chain.
        Log.e(TAG, "Mail-Fehler bei $host:$port", e)
        // Follows getCause until it returns null. A MessagingException wrapping a
        // SocketTimeoutException therefore yields the timeout as root.
        val root = generateSequence(e) { it.cause }.last()
        // Only the root's message is searched. Texts on the outer wrappers count only through the
        // type checks on e.
        val msg  = root.message.orEmpty()

        // Branches are tried in order, and the first match wins. A root message such as "SSL
        // handshake timed out" is reported as a timeout, because that branch comes before the TLS
        // one.
        return when {
            e is AuthenticationFailedException ||
            msg.contains("AUTHENTICATIONFAILED", ignoreCase = true) ||
            msg.contains("Invalid credentials",  ignoreCase = true) ->
                "Anmeldung fehlgeschlagen: E-Mail oder Passwort ist falsch"

            msg.contains("timeout",   ignoreCase = true) ||
            msg.contains("timed out", ignoreCase = true) ||
            root is SocketTimeoutException ->
                "Anmeldung fehlgeschlagen: Zeitüberschreitung bei $host:$port"

            msg.contains("Connection refused", ignoreCase = true) ||
            msg.contains("ECONNREFUSED",       ignoreCase = true) ->
                "Anmeldung fehlgeschlagen: Mailserver $host:$port nicht erreichbar"

            msg.contains("Unable to connect",     ignoreCase = true) ||
            msg.contains("Could not connect",      ignoreCase = true) ||
            msg.contains("Network is unreachable", ignoreCase = true) ->
                "Anmeldung fehlgeschlagen: Verbindung zu $host:$port fehlgeschlagen"

            msg.contains("SSL",         ignoreCase = true) ||
            msg.contains("certificate", ignoreCase = true) ||
            root is SSLException ->
                "Anmeldung fehlgeschlagen: TLS/Zertifikatsfehler bei $host"

            // Any other MessagingException shows the root message, or a fixed text if it is blank.
            // Other throwables fall back to the simple class name of e, the outer throwable, not
            // of the root.
            e is MessagingException ->
                "Anmeldung fehlgeschlagen: ${msg.ifBlank { "IMAP-Verbindung fehlgeschlagen" }}"

            else ->
                "Anmeldung fehlgeschlagen: ${msg.ifBlank { e.javaClass.simpleName }}"
        }
    }

    // ── Timeouts ─────────────────────────────────────────────────────────────

    const val CONNECT_TIMEOUT_MS = 15_000
    /**
     * All three limits are 15 seconds, shared by IMAP and SMTP.
     */
    const val READ_TIMEOUT_MS    = 15_000
    const val WRITE_TIMEOUT_MS   = 15_000
}
