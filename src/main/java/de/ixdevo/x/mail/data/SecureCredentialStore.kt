/*
 * Keeps the account email and password together with user preferences in one encrypted preferences
 * file. Each read goes straight to the preferences and supplies a default for a missing key. Each
 * write uses apply, so the in-memory value changes at once and the disk write happens later.
 * Several setters clamp or truncate input before storing it, and some getters clamp or normalize
 * again on read. clear removes only the credentials and leaves all settings in place.
 */
package de.ixdevo.x.mail.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureCredentialStore(context: Context) {
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Both the preference names and their values are encrypted under the master key built above,
     * so the master key must exist before this file is opened.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "sample_mail_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(email: String, password: String) {
        prefs.edit()
            .putString("email", email)
            .putString("password", password)
            .apply()
    }

    val email: String? get() = prefs.getString("email", null)
    val password: String? get() = prefs.getString("password", null)

    /**
     * Blank strings count as missing, so saving an empty or whitespace-only password leaves this
     * false.
     */
    fun hasCredentials(): Boolean = !email.isNullOrBlank() && !password.isNullOrBlank()

    val isBiometricEnabled: Boolean
        get() = prefs.getBoolean("biometric", false)

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("biometric", enabled).apply()
    }

    fun notificationsEnabled(): Boolean = prefs.getBoolean("notifications", true)

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notifications", enabled).apply()
    }

    fun notificationVibrationEnabled(): Boolean = prefs.getBoolean("notification_vibration", true)

    fun setNotificationVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notification_vibration", enabled).apply()
    }

    fun notificationPopupsEnabled(): Boolean = prefs.getBoolean("notification_popups", true)

    fun setNotificationPopupsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notification_popups", enabled).apply()
    }

    fun vipContactsRaw(): String = prefs.getString("vip_contacts", "") ?: ""

    fun vipContacts(): Set<String> = vipContactsRaw()
        .split(",", ";", "\n")
        .map { it.trim().lowercase() }
        .filter { it.contains("@") }
        .toSet()

    /**
     * Entries are stored trimmed but in their original case. Case-insensitive duplicates are
     * removed, keeping the first, and the rest are joined with ", " and cut to 2000 characters.
     */
    fun setVipContacts(raw: String) {
        val normalized = raw.split(",", ";", "\n")
            .map { it.trim() }
            .filter { it.contains("@") }
            .distinctBy { it.lowercase() }
            .joinToString(", ")
        prefs.edit().putString("vip_contacts", normalized.take(2_000)).apply()
    }

    fun quietHoursEnabled(): Boolean = prefs.getBoolean("quiet_hours", false)

    fun setQuietHoursEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("quiet_hours", enabled).apply()
    }

    /**
     * Returns the stored text without any checks; quietHoursStart returns the normalized form of
     * the same value.
     */
    fun quietHoursStartRaw(): String = prefs.getString("quiet_start", "22:00") ?: ""

    /**
     * A stored "9:5" becomes "09:05" and "25:70" is clamped to "23:59". A value like "7pm" gives
     * the "22:00" fallback.
     */
    fun quietHoursStart(): String = normalizeTime(prefs.getString("quiet_start", "22:00") ?: "", "22:00")

    fun setQuietHoursStart(value: String) {
        // Keeps only the first five characters. Validation happens on read, so invalid text is
        // stored as it is.
        prefs.edit().putString("quiet_start", value.take(5)).apply()
    }

    fun quietHoursEndRaw(): String = prefs.getString("quiet_end", "07:00") ?: ""

    fun quietHoursEnd(): String = normalizeTime(prefs.getString("quiet_end", "07:00") ?: "", "07:00")

    fun setQuietHoursEnd(value: String) {
        prefs.edit().putString("quiet_end", value.take(5)).apply()
    }

    fun smartDigestEnabled(): Boolean = prefs.getBoolean("smart_digest", true)

    fun setSmartDigestEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("smart_digest", enabled).apply()
    }

    fun importantOnlyEnabled(): Boolean = prefs.getBoolean("important_only", false)

    fun setImportantOnlyEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("important_only", enabled).apply()
    }

    /**
     * Clamping on read as well means a value stored outside 15 to 120 by any other path still
     * comes back in range.
     */
    fun syncIntervalMinutes(): Int = prefs.getInt("sync_interval", 15).coerceIn(15, 120)

    fun setSyncIntervalMinutes(minutes: Int) {
        prefs.edit().putInt("sync_interval", minutes.coerceIn(15, 120)).apply()
    }

    fun signature(): String = prefs.getString("signature", "") ?: ""

    fun setSignature(signature: String) {
        prefs.edit().putString("signature", signature.take(2_000)).apply()
    }

    fun hasSeenOnboarding(): Boolean = prefs.getBoolean("onboarding_seen", false)

    fun setOnboardingSeen() {
        prefs.edit().putBoolean("onboarding_seen", true).apply()
    }

    fun darkThemeEnabled(): Boolean = prefs.getBoolean("dark_theme", true)

    fun setDarkThemeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("dark_theme", enabled).apply()
    }

    /**
     * Returns 0 when no sync time has been stored.
     */
    fun lastSyncTimeMs(): Long = prefs.getLong("last_sync_ms", 0L)

    fun setLastSyncTimeMs(epochMs: Long) {
        prefs.edit().putLong("last_sync_ms", epochMs).apply()
    }

    fun syncFailureCount(): Int = prefs.getInt("sync_failure_count", 0)

    fun setSyncFailureCount(count: Int) {
        // A negative count is stored as 0. The two timestamp setters below clamp at 0 in the same
        // way.
        prefs.edit().putInt("sync_failure_count", count.coerceAtLeast(0)).apply()
    }

    fun firstSyncFailureMs(): Long = prefs.getLong("first_sync_failure_ms", 0L)

    fun setFirstSyncFailureMs(epochMs: Long) {
        prefs.edit().putLong("first_sync_failure_ms", epochMs.coerceAtLeast(0L)).apply()
    }

    fun lastSyncErrorNotificationMs(): Long = prefs.getLong("last_sync_error_notify_ms", 0L)

    fun setLastSyncErrorNotificationMs(epochMs: Long) {
        prefs.edit().putLong("last_sync_error_notify_ms", epochMs.coerceAtLeast(0L)).apply()
    }

    /**
     * The biometric flag, notification settings and sync state all survive, so hasCredentials
     * becomes false while preferences persist.
     */
    fun clear() {
        prefs.edit().remove("email").remove("password").apply()
    }

    // Parses "HH:mm", clamping hour and minute; returns the fallback when the value is malformed.
    private fun normalizeTime(value: String, fallback: String): String {
        val parts = value.trim().split(":")
        // Input with no colon or with extra colons, such as "22" or "1:2:3", takes the fallback.
        if (parts.size != 2) return fallback
        val hour = parts[0].toIntOrNull()?.coerceIn(0, 23) ?: return fallback
        val minute = parts[1].toIntOrNull()?.coerceIn(0, 59) ?: return fallback
        // Zero-padding makes hour 7 and minute 3 become "07:03".
        return "%02d:%02d".format(hour, minute)
    }
}
