/*
 * STAND-IN: the mail provider's HTTPS side, which can't be had here. One small HTTPS server on this
 * machine (port 443; the host names reach it through the hosts file, the certificate through the
 * trust store made at build time) that serves
 *  - the autoconfig file (/mail/config-v1.1.xml) for the test domains at autoconfig.<domain>,
 *    naming the local IMAP/SMTP server (GreenMail);
 *  - the webmail API of mail.postbox.example: login with a session token, profile with signature,
 *    contacts kept per account, AI help;
 *  - the sign-up request (/api/register/request), validated like the provider would.
 * The real AI service is not rebuilt: AI help applies a plain, deterministic rewrite per action.
 */
package de.ixdevo.x.mail.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ProviderStubServer(
    private val mailHost: String,
    private val imapPort: Int,
    private val smtpPort: Int,
    private val port: Int = 443,
) {
    /** Accounts known to the provider: address -> password. */
    val users = ConcurrentHashMap<String, String>()
    /** Domains whose autoconfig file is served. */
    val autoconfigDomains: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Signature per account, returned by /api/profile. */
    val signatures = ConcurrentHashMap<String, String>()
    val contacts = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val registrations: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    private val sessions = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    fun start(): ProviderStubServer {
        val keystore = KeyStore.getInstance("JKS").apply {
            FileInputStream(File(System.getProperty("stub.tls.keystore", "target/stub-tls/server.jks"))).use { load(it, PASSWORD) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keystore, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(":")
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/mail/config-v1.1.xml" && host.removePrefix("autoconfig.") in autoconfigDomains && host.startsWith("autoconfig.")) {
            return send(ex, 200, autoconfigXml(host.removePrefix("autoconfig.")), "text/xml")
        }
        if (host != "mail.postbox.example") return error(ex, 404, "Nicht gefunden")
        val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        when (path) {
            "/api/register/request" -> return register(ex, json)
            "/api/login" -> {
                val email = json.optString("email").lowercase()
                if (users[email] == null || users[email] != json.optString("password")) return error(ex, 401, "Anmeldung fehlgeschlagen")
                val token = UUID.randomUUID().toString()
                sessions[token] = email
                return ok(ex, JSONObject().put("token", token))
            }
        }
        val email = sessions[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return error(ex, 401, "Sitzung ungültig")
        when {
            path == "/api/profile" -> ok(
                ex,
                JSONObject().put("displayName", email.substringBefore("@"))
                    .put("signatureBody", signatures[email] ?: "").put("signatureHtml", false),
            )
            path == "/api/contacts" && ex.requestMethod == "GET" -> {
                val list = contacts[email].orEmpty().sortedBy { it.optString("name").lowercase() }
                ok(ex, JSONObject().put("contacts", JSONArray(list)))
            }
            path == "/api/contacts" -> {
                val address = json.optString("email").trim()
                if (!address.contains("@")) return error(ex, 400, "Ungültige E-Mail-Adresse")
                val entry = JSONObject().put("id", "c-" + UUID.randomUUID()).put("name", json.optString("name")).put("email", address)
                contacts.getOrPut(email) { java.util.Collections.synchronizedList(mutableListOf()) }.add(entry)
                ok(ex, entry)
            }
            path == "/api/ai/assist" -> {
                val text = json.optString("text")
                if (text.isBlank()) return error(ex, 400, "Kein Text")
                val result = rewrite(json.optString("action"), text) ?: return error(ex, 400, "Unbekannte Aktion")
                ok(ex, JSONObject().put("text", result))
            }
            else -> error(ex, 404, "Nicht gefunden")
        }
    }

    private fun register(ex: HttpExchange, form: JSONObject) {
        val alias = form.optString("alias")
        val problem = when {
            listOf("vorname", "name", "alias", "alt_email", "password").any { form.optString(it).isBlank() } -> "Bitte alle Felder ausfüllen"
            !Regex("[a-z0-9][a-z0-9._-]{2,}").matches(alias) -> "Alias ungültig"
            !form.optString("alt_email").contains("@") -> "Alternative E-Mail ungültig"
            form.optString("password") != form.optString("password2") -> "Passwörter stimmen nicht überein"
            form.optString("password").length < 10 -> "Passwort zu kurz"
            users.containsKey("$alias@postbox.example") -> "Alias bereits vergeben"
            else -> null
        }
        if (problem != null) return error(ex, 400, problem)
        registrations += form
        ok(ex, JSONObject().put("message", "Bestätigungslink an ${form.optString("alt_email")} gesendet"))
    }

    /** Deterministic rewrite per action, computed from the text alone. */
    private fun rewrite(action: String, text: String): String? {
        val sentences = text.trim().split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        return when (action) {
            "correct" -> sentences.joinToString(" ") { s ->
                val t = s.replace(Regex("\\s+"), " ").replace(Regex("\\s+([,.!?])"), "$1")
                t.replaceFirstChar { it.uppercase() }.let { if (it.last() in ".!?") it else "$it." }
            }
            "friendly" -> "Hallo,\n\n${text.trim()}\n\nVielen Dank und freundliche Grüße"
            "shorten" -> sentences.take(1).joinToString(" ")
            "expand" -> "${text.trim()}\n\nGerne erläutere ich die Einzelheiten ausführlicher. Ich freue mich auf Ihre Rückmeldung."
            else -> null
        }
    }

    private fun autoconfigXml(domain: String) = """
        <?xml version="1.0" encoding="UTF-8"?>
        <clientConfig version="1.1">
          <emailProvider id="$domain">
            <domain>$domain</domain>
            <incomingServer type="imap"><hostname>$mailHost</hostname><port>$imapPort</port><socketType>plain</socketType></incomingServer>
            <outgoingServer type="smtp"><hostname>$mailHost</hostname><port>$smtpPort</port><socketType>plain</socketType></outgoingServer>
          </emailProvider>
        </clientConfig>
    """.trimIndent()

    private fun ok(ex: HttpExchange, json: JSONObject) = send(ex, 200, json.put("ok", true).toString(), "application/json")

    private fun error(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JSONObject().put("ok", false).put("message", message).toString(), "application/json")

    private fun send(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
