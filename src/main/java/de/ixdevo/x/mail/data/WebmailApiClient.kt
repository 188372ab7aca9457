/*
 * Talks JSON over HTTP to a webmail API. login posts the credentials without authorization and
 * keeps the returned token. Every other method goes through call, which sends that token as a
 * bearer header and turns any failure into an IllegalStateException. The token sits in a volatile
 * field, so a login on one thread is visible to calls made on others. After clearSession, calls
 * throw until the next login. Responses are mapped into UserProfile and Contact values, and
 * missing optional fields become empty strings or false. execute() blocks, so these methods must
 * run off the main thread.
 */
package de.ixdevo.x.mail.data

import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.UserProfile
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client der Webmail-API des Anbieters (Adressbuch, Profil, KI-Hilfe). Die Sitzung aus login()
 * gilt bis clearSession(); jeder andere Aufruf braucht sie.
 */
class WebmailApiClient(
    private val baseUrl: String = "https://mail.postbox.example"
) {
    /**
     * Connecting may take 15 s and each read 30 s, but the whole call, including reading the body,
     * is capped at 45 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var sessionToken: String? = null

    fun login(email: String, password: String) {
        val json = call("/api/login", JSONObject().put("email", email).put("password", password), auth = false)
        sessionToken = json.getString("token")
    }

    fun clearSession() {
        sessionToken = null
    }

    fun aiAssist(action: String, text: String): String =
        call("/api/ai/assist", JSONObject().put("action", action).put("text", text)).getString("text")

    fun fetchProfile(): UserProfile {
        val json = call("/api/profile", null)
        return UserProfile(
            displayName = json.optString("displayName"),
            signatureBody = json.optString("signatureBody"),
            signatureHtml = json.optBoolean("signatureHtml"),
        )
    }

    fun fetchContacts(): List<Contact> {
        val list = call("/api/contacts", null).getJSONArray("contacts")
        return (0 until list.length()).map { list.getJSONObject(it).toContact() }
    }

    fun addContact(name: String, email: String): Contact =
        call("/api/contacts", JSONObject().put("name", name).put("email", email)).toContact()

    /**
     * id and email are required, so getString throws if either is missing; a missing name becomes
     * an empty string.
     */
    private fun JSONObject.toContact() = Contact(getString("id"), optString("name"), getString("email"))

    /** GET without body, POST with; a non-2xx answer throws with the server's message. */
    private fun call(path: String, body: JSONObject?, auth: Boolean = true): JSONObject {
        val builder = Request.Builder().url("$baseUrl$path")
        if (auth) {
            // Without a session this throws before any request is built or sent.
            val token = sessionToken ?: throw IllegalStateException("Keine Webmail-Sitzung")
            builder.header("Authorization", "Bearer $token")
        }
        // A null body leaves the builder at its default GET; a body turns the request into a JSON
        // POST.
        if (body != null) builder.post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        client.newCall(builder.build()).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            // A body that is empty or not a JSON object makes json null. A 401 with
            // {"message":"x"} throws "x", a 500 with an HTML page throws "Webmail-API: HTTP 500",
            // and so does a 200 whose body is not JSON.
            if (!response.isSuccessful || json == null) {
                throw IllegalStateException(json?.optString("message")?.takeIf(String::isNotBlank) ?: "Webmail-API: HTTP ${response.code}")
            }
            return json
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
