/*
 * Resolves IMAP and SMTP server settings for an email address. discover lowercases the text after
 * '@' and maps the short form through normalizeDomain. For postbox.example and its subdomains it
 * returns fixed settings without any network access. For other domains it tries two autoconfig
 * URLs in order and returns the first result that fetchAndParse can turn into a config, logging
 * each failure and moving on, and throws if every candidate fails. fetchAndParse makes a blocking
 * HTTP GET, which is why discover switches to the IO dispatcher, and parseMozillaConfig walks the
 * XML with a pull parser, taking element text through readText.
 */
package de.ixdevo.x.mail.data

import android.util.Log
import de.ixdevo.x.mail.model.MailSecurity
import de.ixdevo.x.mail.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.util.concurrent.TimeUnit

/**
 * Ermittelt Servereinstellungen im Stil klassischer Mail-Client-Autokonfiguration
 * und nutzt für postbox.example zusätzlich einen festen Fallback.
 */
class AutoconfigService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
) {
    suspend fun discover(email: String): ServerConfig = withContext(Dispatchers.IO) {
        // substringAfter returns the whole input when there is no '@', so an address without one
        // is treated as a domain; for example "Anna@Postbox" becomes "postbox" and then
        // "postbox.example".
        val domain = normalizeDomain(email.substringAfter("@").lowercase())

        // Fester Fallback: wird vor jedem Netzwerkzugriff geprüft
        if (domain == "postbox.example" || domain.endsWith(".postbox.example")) {
            Log.i(TAG, "Autokonfiguration: Postbox-Fallback für $domain")
            return@withContext leviXFallback()
        }

        // The autoconfig subdomain is tried before the well-known path on the domain itself, so if
        // both answer, the subdomain's settings win.
        val candidates = listOf(
            "https://autoconfig.$domain/mail/config-v1.1.xml",
            "https://$domain/.well-known/autoconfig/mail/config-v1.1.xml"
        )

        for (url in candidates) {
            // Network errors, non-2xx statuses, empty bodies and XML without hosts all end up here
            // as failures, so one bad candidate does not stop the loop.
            runCatching {
                Log.i(TAG, "Autokonfiguration: Versuche $url")
                fetchAndParse(url)
            }.onSuccess {
                Log.i(TAG, "Autokonfiguration: Erfolg von $url → ${it.imapHost}:${it.imapPort}")
                // Because onSuccess is inline, this return leaves discover from inside the lambda,
                // and the remaining URLs are skipped.
                return@withContext it
            }.onFailure {
                Log.w(TAG, "Autokonfiguration fehlgeschlagen für $url: ${it.message}")
            }
        }

        // This is reached only when every candidate failed; the reason for each URL appears only
        // in the log.
        throw IllegalStateException("Autokonfiguration für $domain nicht gefunden")
    }

    private fun leviXFallback() = ServerConfig(
        imapHost = "mail.postbox.example",
        imapPort = 993,
        imapSecurity = MailSecurity.SSL,
        smtpHost = "mail.postbox.example",
        smtpPort = 587,
        smtpSecurity = MailSecurity.STARTTLS
    )

    private fun fetchAndParse(url: String): ServerConfig {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the error() throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body?.string() ?: error("Leere Antwort")
            return parseMozillaConfig(body)
        }
    }

    /** Einfacher Parser für Mozilla-ThunderBird-ISPDB-XML. */
    private fun parseMozillaConfig(xml: String): ServerConfig {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(xml))

        var imapHost: String? = null
        // Ports and security levels start at 993/SSL and 587/STARTTLS, so a server block that
        // lacks port or socketType keeps these values, while the hosts have no default.
        var imapPort = 993
        var imapSecurity = MailSecurity.SSL
        var smtpHost: String? = null
        var smtpPort = 587
        var smtpSecurity = MailSecurity.STARTTLS

        // Holds the type attribute of the server element currently open; other types such as
        // "pop3" match no branch, so the hostname, port and socketType inside them are ignored.
        var currentType: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "outgoingServer", "incomingServer" -> {
                        currentType = parser.getAttributeValue(null, "type")
                    }
                    "hostname" -> {
                        // If several imap or smtp blocks appear, each assignment overwrites the
                        // last, so the last one in the document wins.
                        val text = readText(parser)
                        when (currentType) {
                            "imap" -> imapHost = text
                            "smtp" -> smtpHost = text
                        }
                    }
                    "port" -> {
                        // A port that is not a number leaves the current value for that server
                        // type unchanged.
                        val p = readText(parser).toIntOrNull() ?: continue
                        when (currentType) {
                            "imap" -> imapPort = p
                            "smtp" -> smtpPort = p
                        }
                    }
                    "socketType" -> {
                        val socket = readText(parser).uppercase()
                        // "SSL/TLS" and "SSL" map to SSL, and any other or empty value, such as
                        // "plain", falls back to PLAIN.
                        val sec = when (socket) {
                            "SSL/TLS", "SSL" -> MailSecurity.SSL
                            "STARTTLS" -> MailSecurity.STARTTLS
                            else -> MailSecurity.PLAIN
                        }
                        when (currentType) {
                            "imap" -> imapSecurity = sec
                            "smtp" -> smtpSecurity = sec
                        }
                    }
                }
                XmlPullParser.END_TAG -> if (parser.name == "incomingServer" || parser.name == "outgoingServer") {
                    currentType = null
                }
            }
            event = parser.next()
        }

        // A missing host throws here, which makes this candidate count as failed in discover.
        return ServerConfig(
            imapHost = imapHost ?: error("IMAP-Host fehlt"),
            imapPort = imapPort,
            imapSecurity = imapSecurity,
            smtpHost = smtpHost ?: error("SMTP-Host fehlt"),
            smtpPort = smtpPort,
            smtpSecurity = smtpSecurity
        )
    }

    /**
     * Advances exactly one token and returns trimmed text only if that token is TEXT; an empty
     * element such as an empty port element yields "".
     */
    private fun readText(parser: XmlPullParser): String {
        val next = parser.next()
        return if (next == XmlPullParser.TEXT) parser.text?.trim() ?: "" else ""
    }

    /**
     * Only the bare "postbox" is rewritten; every other domain passes through unchanged.
     */
    private fun normalizeDomain(domain: String): String {
        return when (domain) {
            // Kurzform ohne Top-Level-Domain auf die volle Domain abbilden
            "postbox" -> "postbox.example"
            else -> domain
        }
    }

    private companion object {
        private const val TAG = "PostboxApp"
    }
}
