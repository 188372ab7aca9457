/*
 * Posts a mail registration request as JSON to baseUrl's /api/register/request and returns the
 * server's message text. Names are trimmed, alias and alternative email are also lowercased, and
 * passwords are sent exactly as entered. The call blocks on execute, so it has to run off the main
 * thread.
 */
package de.ixdevo.x.mail.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class RegistrationApiClient(
    private val baseUrl: String = "https://mail.postbox.example"
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    fun requestRegistration(form: MailRegistrationForm): String {
        val payload = JSONObject()
            .put("vorname", form.firstName.trim())
            .put("name", form.lastName.trim())
            .put("alias", form.alias.trim().lowercase())
            .put("alt_email", form.alternativeEmail.trim().lowercase())
            .put("password", form.password)
            .put("password2", form.passwordRepeat)
        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/api/register/request")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            // A body that is not JSON gives null here, so the check below fails and the error
            // falls back to the status code.
            val json = runCatching { JSONObject(responseText) }.getOrNull()
            // Success needs both a 2xx status and "ok": true; a 200 with
            // {"ok":false,"message":"Alias vergeben"} throws with that message.
            if (!response.isSuccessful || json?.optBoolean("ok") != true) {
                val reason = json?.optString("message")?.takeIf(String::isNotBlank)
                throw IllegalStateException(reason ?: "Registrierung fehlgeschlagen (${response.code})")
            }
            // json is non-null here because the check above required ok to be true; the default
            // text is used only when "message" is absent.
            return json.optString("message", "Bitte bestätige den Link in deiner alternativen E-Mail-Adresse.")
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
