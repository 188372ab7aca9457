/*
 * Renders the mail compose form without holding the draft itself. Every field edit, template chip
 * and picked attachment builds a copy of the incoming ComposeRequest and hands it to onChange, so
 * the screen shows a change only once the caller passes the updated request back. Contact
 * suggestions are the only local state, refreshed from the recipient text. Sending, scheduling, AI
 * actions and the AI preview dialog are all delegated to the callbacks, with isLoading and
 * aiLoading deciding which controls are enabled.
 */
package de.ixdevo.x.mail.ui.screens

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.model.AiAction
import de.ixdevo.x.mail.model.AiPreview
import de.ixdevo.x.mail.model.ComposeAttachment
import de.ixdevo.x.mail.model.ComposeMode
import de.ixdevo.x.mail.model.ComposeRequest
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.ui.theme.leviBackground
import de.ixdevo.x.mail.ui.theme.leviGreen
import de.ixdevo.x.mail.ui.theme.leviMuted
import de.ixdevo.x.mail.ui.theme.leviSurface
import de.ixdevo.x.mail.ui.theme.leviText

/**
 * Stateless compose screen. The caller owns the ComposeRequest and the loading and AI state.
 * suggestContacts is a suspend lookup that runs inside this composable's effect scope.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ComposeScreen(
    compose: ComposeRequest,
    isLoading: Boolean,
    aiLoading: Boolean,
    aiPreview: AiPreview?,
    onChange: (ComposeRequest) -> Unit,
    onSend: () -> Unit,
    onSchedule: (Long) -> Unit,
    onCancel: () -> Unit,
    onAiAssist: (AiAction) -> Unit,
    onApplyAi: () -> Unit,
    onDismissAi: () -> Unit,
    suggestContacts: suspend (String) -> List<Contact>,
) {
    // Captured so the picker callback can use the content resolver to read the picked file's name
    // and MIME type.
    val context = LocalContext.current
    // Survives recomposition and is replaced as a whole by the effect below. It is not part of
    // ComposeRequest, so it is never reported through onChange.
    var suggestions by remember { mutableStateOf<List<Contact>>(emptyList()) }
    // Opens the system content picker. uri is null when the user backs out, and then the draft is
    // left untouched.
    val attachmentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Display name of the picked file, "anhang" when it cannot be resolved
            val name = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Only the first row is read. A missing DISPLAY_NAME column gives index -1, and an
                // empty cursor makes moveToFirst false, so both fall back to the default name, as
                // does a null cursor.
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else "anhang"
            } ?: "anhang"
            // getType may return null for providers that report no type, so a generic binary type
            // is used instead.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // Appends to the existing list without checking for duplicates, so picking the same
            // file twice adds two entries. The size field is passed as 0L here.
            onChange(compose.copy(attachments = compose.attachments + ComposeAttachment(uri, name, mime, 0L)))
        }
    }
    // Contact suggestions start from two typed characters
    LaunchedEffect(compose.to) {
        // Keyed on the recipient text, so each keystroke cancels the running lookup and starts a
        // new one. This means a slow result for an older text cannot overwrite a newer one. The
        // whole field is the query, e.g. "an" queries "an" while "a" just clears the list.
        suggestions = if (compose.to.length >= 2) suggestContacts(compose.to) else emptyList()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (compose.mode) {
                            // This when is used as a value with no else branch, so every
                            // ComposeMode needs a title here.
                            ComposeMode.NEW -> "Neue Nachricht"
                            ComposeMode.REPLY -> "Antworten"
                            ComposeMode.REPLY_ALL -> "Allen antworten"
                            ComposeMode.FORWARD -> "Weiterleiten"
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Outlined.Close, contentDescription = "Schliessen")
                    }
                },
                actions = {
                    IconButton(onClick = { attachmentLauncher.launch("*/*") }) {
                        Icon(Icons.Outlined.AttachFile, contentDescription = "Anhaenge")
                    }
                    IconButton(onClick = onSend, enabled = !isLoading) {
                        // The top-bar send is disabled only while loading, so unlike the bottom
                        // button it stays enabled with a blank recipient. A spinner replaces the
                        // icon during sending.
                        if (isLoading) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Outlined.Send, contentDescription = "Senden")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = leviSurface, titleContentColor = leviText),
            )
        },
        containerColor = leviBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = compose.to,
                onValueChange = { onChange(compose.copy(to = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("An") },
                colors = composeFieldColors(),
            )
            // The chip row is composed only when the last lookup returned contacts.
            if (suggestions.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Tapping a chip replaces the whole recipient text with the contact's
                    // displayName. That changes compose.to, which restarts the lookup effect with
                    // the new text.
                    suggestions.forEach { contact ->
                        AssistChip(
                            onClick = { onChange(compose.copy(to = contact.displayName)) },
                            label = { Text(contact.displayName, style = MaterialTheme.typography.labelSmall) },
                            colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                        )
                    }
                }
            }
            // Cc is shown when a value already exists or the mode is REPLY_ALL. In other modes,
            // clearing the text hides the field on the next composition.
            if (compose.cc.isNotBlank() || compose.mode == ComposeMode.REPLY_ALL) {
                OutlinedTextField(
                    value = compose.cc,
                    onValueChange = { onChange(compose.copy(cc = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cc") },
                    colors = composeFieldColors(),
                )
            }
            OutlinedTextField(
                value = compose.subject,
                onValueChange = { onChange(compose.copy(subject = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Betreff") },
                colors = composeFieldColors(),
            )
            // Typing here copies only body and leaves bodyIsHtml and bodyEdited as they were. The
            // template chips below, by contrast, set both flags.
            OutlinedTextField(
                value = compose.body,
                onValueChange = { onChange(compose.copy(body = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nachricht") },
                minLines = 10,
                colors = composeFieldColors(),
            )
            Text("Format & Vorlagen", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Appends the signature template directly after the current body. It also forces
                // plain text (bodyIsHtml false) and marks the body as edited (bodyEdited true).
                AssistChip(
                    onClick = {
                        onChange(
                            compose.copy(
                                body = compose.body + composeTemplate(ComposeTemplate.SIGNATURE),
                                bodyIsHtml = false,
                                bodyEdited = true,
                            ),
                        )
                    },
                    label = { Text("Signatur") },
                    colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                )
                // Same pattern as the signature chip, appending the meeting template.
                AssistChip(
                    onClick = {
                        onChange(
                            compose.copy(
                                body = compose.body + composeTemplate(ComposeTemplate.MEETING),
                                bodyIsHtml = false,
                                bodyEdited = true,
                            ),
                        )
                    },
                    label = { Text("Termin") },
                    colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                )
                // Adds a new line starting with a bullet, e.g. "Hallo" becomes "Hallo\n• ". Like
                // the other chips, it switches the body to plain text.
                AssistChip(
                    onClick = {
                        onChange(compose.copy(body = compose.body + "\n• ", bodyIsHtml = false, bodyEdited = true))
                    },
                    label = { Text("Liste") },
                    leadingIcon = { Text("geplant", style = MaterialTheme.typography.labelSmall) },
                    colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                )
                // Unlike the signature and meeting chips, this one inserts a line break before the
                // appended template.
                AssistChip(
                    onClick = {
                        onChange(
                            compose.copy(
                                body = compose.body + "\n" + composeTemplate(ComposeTemplate.BULLET_LIST),
                                bodyIsHtml = false,
                                bodyEdited = true,
                            ),
                        )
                    },
                    label = { Text("Vorlage") },
                    leadingIcon = { Text("geplant", style = MaterialTheme.typography.labelSmall) },
                    colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                )
            }
            Text("KI-Hilfe", style = MaterialTheme.typography.labelLarge, color = leviMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per AiAction, in declaration order. selected is always false, so the
                // chips act as plain buttons. While aiLoading they are disabled and lose their
                // icon.
                AiAction.entries.forEach { action ->
                    FilterChip(
                        selected = false,
                        onClick = { onAiAssist(action) },
                        label = { Text(action.label) },
                        enabled = !aiLoading,
                        leadingIcon = if (!aiLoading) {
                            { Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp)) }
                        } else {
                            null
                        },
                    )
                }
            }
            // Progress shown while an AI request runs. The result arrives later through aiPreview.
            if (aiLoading) {
                Row(verticalAlignment = Alignment.Top) {
                    CircularProgressIndicator(color = leviGreen)
                }
            }
            // File names are joined with the default ", " separator, e.g. "a.pdf, b.png".
            if (compose.attachments.isNotEmpty()) {
                Text(
                    "Anhänge: ${compose.attachments.joinToString { it.fileName }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = leviMuted,
                )
            }
            // Requires both that no send is running and that the recipient is not blank. A
            // recipient of only spaces therefore keeps the button disabled.
            Button(
                onClick = onSend,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading && compose.to.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = leviGreen, contentColor = leviBackground),
            ) {
                if (isLoading) {
                    // The background colour is used for the spinner so it stays visible on the
                    // green button.
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = leviBackground)
                    Spacer(Modifier.size(8.dp))
                }
                Text("Senden")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first value of each pair is a minute offset handed straight to onSchedule.
                // "morgen" is 24 * 60 = 1440 minutes, not a calendar date. These chips are not
                // gated on isLoading or on the recipient.
                val presets = listOf(
                    15L to "in 15 Min.",
                    60L to "in 1 Std.",
                    24 * 60L to "morgen",
                )
                presets.forEach { (minutes, label) ->
                    AssistChip(
                        onClick = { onSchedule(minutes) },
                        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        leadingIcon = { Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        colors = AssistChipDefaults.assistChipColors(containerColor = leviSurface),
                    )
                }
            }
        }
    }

    // Drawn outside the Scaffold whenever a preview exists. The screen never clears aiPreview
    // itself, so the dialog stays until the caller passes null after onApplyAi or onDismissAi. The
    // title uses the string form of aiPreview.action.
    if (aiPreview != null) {
        AlertDialog(
            onDismissRequest = onDismissAi,
            confirmButton = { TextButton(onClick = onApplyAi) { Text("Uebernehmen") } },
            dismissButton = { TextButton(onClick = onDismissAi) { Text("Verwerfen") } },
            title = { Text("KI-Vorschlag: ${aiPreview.action}") },
            text = { Text(aiPreview.text) },
        )
    }
}

/**
 * Shared by all text fields on this screen so they style consistently. The unfocused border uses
 * the muted colour at 40% alpha, and focus switches the border, cursor and label to green.
 */
@Composable
private fun composeFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = leviText,
    unfocusedTextColor = leviText,
    focusedBorderColor = leviGreen,
    unfocusedBorderColor = leviMuted.copy(alpha = 0.4f),
    cursorColor = leviGreen,
    focusedLabelColor = leviGreen,
)
