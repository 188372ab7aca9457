/*
 * Draws a scrollable settings page for one mail account and keeps no state of its own. Every value
 * shown comes in as a parameter, and every edit leaves through a matching callback. The caller
 * therefore owns the settings and must pass the changed value back on the next recomposition, or
 * the switch, chip or text field snaps back to its old value. SettingsScreen lays out the sections
 * in a fixed top-to-bottom order, SettingsSwitchItem renders most toggle rows, leviTextFieldColors
 * styles the text fields, and formatSyncTime turns the last sync timestamp into German date text.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.ui.theme.leviBackground
import de.ixdevo.x.mail.ui.theme.leviGreen
import de.ixdevo.x.mail.ui.theme.leviMuted
import de.ixdevo.x.mail.ui.theme.leviSurface
import de.ixdevo.x.mail.ui.theme.leviText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each toggle pairs a Boolean value with a Boolean callback, and each text field pairs a String
 * with a String callback. lastSyncTimeMs defaults to 0, which hides the last sync row, and
 * modifier applies only to the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    email: String,
    biometricEnabled: Boolean,
    notificationsEnabled: Boolean,
    notificationVibrationEnabled: Boolean,
    notificationPopupsEnabled: Boolean,
    vipContacts: String,
    quietHoursEnabled: Boolean,
    quietHoursStart: String,
    quietHoursEnd: String,
    smartDigestEnabled: Boolean,
    importantOnlyEnabled: Boolean,
    syncIntervalMinutes: Int,
    signature: String,
    pendingScheduledCount: Int,
    darkThemeEnabled: Boolean,
    lastSyncTimeMs: Long = 0L,
    onBiometricToggle: (Boolean) -> Unit,
    onNotificationsToggle: (Boolean) -> Unit,
    onNotificationVibrationToggle: (Boolean) -> Unit,
    onNotificationPopupsToggle: (Boolean) -> Unit,
    onVipContactsChange: (String) -> Unit,
    onQuietHoursToggle: (Boolean) -> Unit,
    onQuietHoursStartChange: (String) -> Unit,
    onQuietHoursEndChange: (String) -> Unit,
    onSmartDigestToggle: (Boolean) -> Unit,
    onImportantOnlyToggle: (Boolean) -> Unit,
    onSyncIntervalChange: (Int) -> Unit,
    onSignatureChange: (String) -> Unit,
    onDarkThemeToggle: (Boolean) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Column applies the Scaffold's inner padding before verticalScroll so content starts
    // below the top bar. It applies the 16 dp padding after it, so that margin belongs to the
    // scrolled content and moves with it.
    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Einstellungen") }) },
        containerColor = leviBackground,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("Konto", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            Spacer(Modifier.height(8.dp))
            Text(email, style = MaterialTheme.typography.titleMedium, color = leviText)
            Text(
                "Nova-Mail 2.2.0 - Premium Client",
                style = MaterialTheme.typography.bodySmall,
                color = leviMuted,
            )
            // Every section break uses the same divider: 20 dp above and below, in the muted color
            // at 20 percent opacity.
            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = leviMuted.copy(alpha = 0.2f))

            Text("Darstellung", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            // The leading icon follows the switch state, showing the dark mode icon while checked
            // and the light mode icon otherwise.
            SettingsSwitchItem(
                headline = "Dark Theme",
                supporting = "Dunkles Nova-Design f\u00fcr Mail-Ansicht und Listen.",
                icon = if (darkThemeEnabled) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                checked = darkThemeEnabled,
                onCheckedChange = onDarkThemeToggle,
            )

            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = leviMuted.copy(alpha = 0.2f))
            // This row builds its Switch directly rather than through SettingsSwitchItem, so it
            // gets the default switch colors and default supporting text color instead of the
            // green thumb and muted text.
            ListItem(
                headlineContent = { Text("Biometrische Sperre") },
                supportingContent = { Text("Entsperren per Fingerabdruck oder Gesicht.") },
                leadingContent = { Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = leviGreen) },
                trailingContent = { Switch(checked = biometricEnabled, onCheckedChange = onBiometricToggle) },
            )
            SettingsSwitchItem(
                headline = "Benachrichtigungen",
                supporting = "Neue Mails, Snooze, geplante Sends und Sync-Fehler.",
                icon = Icons.Filled.Notifications,
                checked = notificationsEnabled,
                onCheckedChange = onNotificationsToggle,
            )
            // An information row with no trailing control; it only introduces the notification
            // switches below it.
            ListItem(
                headlineContent = { Text("Benachrichtigungsdetails") },
                supportingContent = { Text("Verhalten bei eingehenden Mails.") },
                leadingContent = { Icon(Icons.Filled.Notifications, contentDescription = null, tint = leviGreen) },
            )
            SettingsSwitchItem(
                headline = "Vibration und Haptik",
                supporting = "Wichtige Mails nutzen ein auff\u00e4lligeres Haptikmuster, sofern Android es erlaubt.",
                icon = Icons.Filled.Notifications,
                checked = notificationVibrationEnabled,
                onCheckedChange = onNotificationVibrationToggle,
            )
            SettingsSwitchItem(
                headline = "Popups f\u00fcr wichtige Mails",
                supporting = "VIPs und dringende Inhalte laufen \u00fcber IMPORTANCE_HIGH f\u00fcr Heads-up Popups.",
                icon = Icons.Filled.Notifications,
                checked = notificationPopupsEnabled,
                onCheckedChange = onNotificationPopupsToggle,
            )
            SettingsSwitchItem(
                headline = "Smart Digest",
                supporting = "Mehrere neue Mails werden lokal als kompakte Absender/Betreff-Zusammenfassung angezeigt.",
                icon = Icons.Filled.Notifications,
                checked = smartDigestEnabled,
                onCheckedChange = onSmartDigestToggle,
            )
            SettingsSwitchItem(
                headline = "Nur wenn wichtig",
                supporting = "Benachrichtigt nur bei VIPs oder Keywords wie Rechnung, Termin, dringend, Frist.",
                icon = Icons.Filled.Notifications,
                checked = importantOnlyEnabled,
                onCheckedChange = onImportantOnlyToggle,
            )
            // The VIP list stays a single raw string, and splitting at commas is up to whoever
            // reads the value. Every keystroke goes straight to the callback, with no address
            // checking here.
            OutlinedTextField(
                value = vipContacts,
                onValueChange = onVipContactsChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("VIP-Kontakte") },
                supportingText = { Text("Adressen durch Komma getrennt") },
                minLines = 2,
                colors = leviTextFieldColors(),
            )
            SettingsSwitchItem(
                headline = "Leise Zeiten",
                supporting = "In diesem Zeitraum bleiben normale Mails still; VIPs und Wichtiges d\u00fcrfen poppen.",
                icon = Icons.Filled.Schedule,
                checked = quietHoursEnabled,
                onCheckedChange = onQuietHoursToggle,
            )
            // Both fields fill the full width, so the FlowRow places the end field on a line below
            // the start field rather than beside it.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Start and end times are free text. Nothing here parses them against the HH:mm
                // format named in the row below, so any string reaches the callback.
                OutlinedTextField(
                    value = quietHoursStart,
                    onValueChange = onQuietHoursStartChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Von") },
                    singleLine = true,
                    colors = leviTextFieldColors(),
                )
                OutlinedTextField(
                    value = quietHoursEnd,
                    onValueChange = onQuietHoursEndChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Bis") },
                    singleLine = true,
                    colors = leviTextFieldColors(),
                )
            }
            // An information row with no control; it only describes the expected time format.
            ListItem(
                headlineContent = { Text("Zeitformat") },
                supportingContent = { Text("Zeiten im Format HH:mm") },
                leadingContent = { Icon(Icons.Filled.Schedule, contentDescription = null, tint = leviGreen) },
            )

            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = leviMuted.copy(alpha = 0.2f))
            Text("Hintergrundsync", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            // The headline shows whatever interval the caller passes, so it can show a value that
            // none of the chips below offers.
            ListItem(
                headlineContent = { Text("Alle $syncIntervalMinutes Minuten") },
                supportingContent = { Text("Abfrageintervall") },
                leadingContent = { Icon(Icons.Filled.Sync, contentDescription = null, tint = leviGreen) },
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Only these four intervals can be picked here. A chip is tinted when its value
                // equals syncIntervalMinutes: with an interval of 30 the second chip is tinted,
                // while with 45 the headline reads "Alle 45 Minuten" and no chip is tinted.
                listOf(15, 30, 60, 120).forEach { minutes ->
                    AssistChip(
                        onClick = { onSyncIntervalChange(minutes) },
                        label = { Text("$minutes min") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = if (minutes == syncIntervalMinutes) leviGreen.copy(alpha = 0.18f) else leviSurface,
                        ),
                    )
                }
            }

            // A value of 0, the default, or any negative timestamp hides the row entirely, so this
            // call site reaches formatSyncTime only with a positive time.
            if (lastSyncTimeMs > 0L) {
                ListItem(
                    headlineContent = { Text("Letzter Sync") },
                    supportingContent = { Text(formatSyncTime(lastSyncTimeMs)) },
                    leadingContent = { Icon(Icons.Filled.Sync, contentDescription = null, tint = leviGreen) },
                )
            }
            // The count is printed as a plain number, including 0.
            ListItem(
                headlineContent = { Text("Ausstehende Sends") },
                supportingContent = { Text(pendingScheduledCount.toString()) },
                leadingContent = { Icon(Icons.Filled.Schedule, contentDescription = null, tint = leviGreen) },
            )

            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = leviMuted.copy(alpha = 0.2f))
            Text("Signatur", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            // minLines keeps at least three lines of height even for an empty signature; the field
            // grows with longer text and is not limited to one line.
            OutlinedTextField(
                value = signature,
                onValueChange = onSignatureChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Signatur") },
                minLines = 3,
                colors = leviTextFieldColors(),
            )

            HorizontalDivider(Modifier.padding(vertical = 20.dp), color = leviMuted.copy(alpha = 0.2f))
            // Logout is a single tap with no confirmation step on this screen; what follows is
            // entirely up to the onLogout callback.
            TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text("Abmelden")
            }
        }
    }
}

/**
 * Renders one settings row with a green leading icon, muted supporting text and a trailing switch.
 * The switch state is fully controlled by checked, and a tap only reports the requested new value
 * through onCheckedChange.
 */
@Composable
private fun SettingsSwitchItem(
    headline: String,
    supporting: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(headline) },
        supportingContent = { Text(supporting, color = leviMuted) },
        leadingContent = { Icon(icon, contentDescription = null, tint = leviGreen) },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = leviGreen,
                    checkedTrackColor = leviGreen.copy(alpha = 0.4f),
                ),
            )
        },
    )
}

/**
 * Shared colors for the screen's text fields: the normal text color whether focused or not, a
 * green cursor and focus border, and a muted border at 40 percent opacity when unfocused.
 * OutlinedTextFieldDefaults.colors is composable, so this helper can only be called during
 * composition.
 */
@Composable
private fun leviTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = leviText,
    unfocusedTextColor = leviText,
    cursorColor = leviGreen,
    focusedBorderColor = leviGreen,
    unfocusedBorderColor = leviMuted.copy(alpha = 0.4f),
)

/**
 * Converts epoch milliseconds into a German-style timestamp for display.
 */
private fun formatSyncTime(epochMs: Long): String {
    // Zero or negative input means no sync has happened, so it returns the fixed text instead of
    // formatting a date at or before the epoch.
    if (epochMs <= 0L) return "Noch nie"
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // callers. The pattern gives a two-digit day and month, a four-digit year and a 24-hour clock.
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // The output uses the JVM's default time zone, because no zone is set on the formatter.
    return fmt.format(Date(epochMs))
}
