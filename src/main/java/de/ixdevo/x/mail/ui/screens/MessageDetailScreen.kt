/*
 * Renders one mail message as a full screen: a top bar with flag, importance, seen and reply
 * buttons plus an overflow menu, a header with subject, sender, recipients, date and attachment
 * buttons, and the message body below it. The screen keeps no mail state of its own. It reads
 * everything from the MailMessageDetail it is given and reports each top-bar and menu action
 * through a callback, so its icons change only when the caller passes an updated detail. The only
 * UI state held here is whether the overflow menu and the snooze dialog are open. The body is
 * drawn as HTML when an HTML body is present and as plain text otherwise.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LowPriority
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.model.MailMessageDetail
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.ui.components.MailHtmlBody
import de.ixdevo.x.mail.ui.theme.leviAccent
import de.ixdevo.x.mail.ui.theme.leviBackground
import de.ixdevo.x.mail.ui.theme.leviMuted
import de.ixdevo.x.mail.ui.theme.leviSurface
import de.ixdevo.x.mail.ui.theme.leviText

/**
 * Lays out the detail view for one message and hands each back, toolbar and menu action to the
 * matching callback without changing anything itself. formatDate turns the summary's Long date
 * into the shown text. onSnooze is passed straight to SnoozeDialog, so it receives whatever Long
 * that dialog reports. darkTheme is used only by MailHtmlBody. Attachment buttons are the one
 * action that bypasses the callbacks and calls openAttachment directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageDetailScreen(
    detail: MailMessageDetail,
    darkTheme: Boolean,
    formatDate: (Long) -> String,
    onBack: () -> Unit,
    onReply: () -> Unit,
    onReplyAll: () -> Unit,
    onForward: () -> Unit,
    onToggleSeen: () -> Unit,
    onToggleFlagged: () -> Unit,
    onCycleImportance: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    onSnooze: (Long) -> Unit,
) {
    // The context is read here, in composable scope, because it is needed later inside an onClick
    // lambda, where LocalContext.current cannot be read.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Nachricht")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Zurück",
                        )
                    }
                },
                actions = {
                    var menuOpen by remember { mutableStateOf(false) }
                    var showSnooze by remember { mutableStateOf(false) }
                    IconButton(onClick = onToggleFlagged) {
                        // The filled star and accent tint come only from detail.summary.isFlagged.
                        // A tap only calls onToggleFlagged, so the star changes once the caller
                        // recomposes with a new detail.
                        Icon(
                            imageVector = if (detail.summary.isFlagged) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = "Markieren",
                            tint = if (detail.summary.isFlagged) leviAccent else leviMuted,
                        )
                    }
                    IconButton(onClick = onCycleImportance) {
                        // Importance is cycled by the caller, but the icon only tells HIGH and
                        // above from the rest, so it shows just two states.
                        Icon(
                            imageVector =
                                if ((detail.summary.importance >= ImportanceLevel.HIGH)) {
                                    Icons.Default.PriorityHigh
                                } else {
                                    Icons.Default.LowPriority
                                },
                            contentDescription = "Priorität",
                            tint = if ((detail.summary.importance >= ImportanceLevel.HIGH)) leviAccent else leviMuted,
                        )
                    }
                    IconButton(onClick = onToggleSeen) {
                        // Follows the same pattern as the star: a filled check means seen and an
                        // empty circle means unseen, driven by detail.summary.isSeen.
                        Icon(
                            imageVector =
                                if (detail.summary.isSeen) {
                                    Icons.Default.CheckCircle
                                } else {
                                    Icons.Default.RadioButtonUnchecked
                                },
                            contentDescription = "Gelesen-Status",
                            tint = if (detail.summary.isSeen) leviAccent else leviMuted,
                        )
                    }
                    IconButton(onClick = onReply) {
                        // Reply appears both here and in the overflow menu, and both call the same
                        // onReply.
                        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = "Antworten")
                    }
                    Box {
                        // Only sets menuOpen. The DropdownMenu shares this Box, so it opens
                        // anchored next to this button.
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Mehr")
                        }
                        // onDismissRequest closes the menu on an outside tap. Each item below also
                        // clears menuOpen before running its action, so the menu does not stay
                        // open behind whatever that action shows.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = leviSurface,
                        ) {
                            DropdownMenuItem(
                                text = { Text("Antworten", color = leviText) },
                                onClick = {
                                    menuOpen = false
                                    onReply()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Allen antworten", color = leviText) },
                                onClick = {
                                    menuOpen = false
                                    onReplyAll()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Weiterleiten", color = leviText) },
                                onClick = {
                                    menuOpen = false
                                    onForward()
                                },
                            )
                            // Delete uses a fixed color literal instead of leviText to set it
                            // apart. It calls onDelete directly, with no confirmation step in this
                            // screen.
                            DropdownMenuItem(
                                text = { Text("Löschen", color = Color(0xFFB71C1C)) },
                                onClick = {
                                    menuOpen = false
                                    onDelete()
                                },
                            )
                            // Snooze calls no callback here. It closes the menu and sets
                            // showSnooze, so the dialog below is composed on the next
                            // recomposition.
                            DropdownMenuItem(
                                text = { Text("Schlafen…", color = leviText) },
                                onClick = {
                                    menuOpen = false
                                    showSnooze = true
                                },
                            )
                        }
                    }
                    if (showSnooze) {
                        // onDismiss clears showSnooze, which removes the dialog from composition.
                        // The chosen value goes to the caller's onSnooze unchanged.
                        SnoozeDialog(onDismiss = { showSnooze = false }, onSnooze = onSnooze)
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = leviSurface,
                        titleContentColor = leviText,
                    ),
            )
        },
        containerColor = leviBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // This header column has no weight, so it is measured first and takes its content
            // height, and the body below gets the remaining space through weight(1f). The vertical
            // scroll lets a very tall header, for example one with many attachments, still be
            // reached.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                Text(
                    detail.summary.subject,
                    style = MaterialTheme.typography.titleLarge,
                    color = leviText,
                )
                // The sender line is shown even when from is blank. The To and CC lines below are
                // skipped when blank, so no empty "An:" or "CC:" label appears.
                Text(
                    "Von: ${detail.summary.from}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = leviMuted,
                )
                if (detail.summary.to.isNotBlank()) {
                    Text(
                        "An: ${detail.summary.to}",
                        style = MaterialTheme.typography.bodySmall,
                        color = leviMuted,
                    )
                }
                if (detail.cc.isNotBlank()) {
                    Text(
                        "CC: ${detail.cc}",
                        style = MaterialTheme.typography.bodySmall,
                        color = leviMuted,
                    )
                }
                // The raw Long timestamp is passed to the caller's formatDate, so date formatting
                // is decided outside this screen.
                Text(
                    formatDate(detail.summary.date),
                    style = MaterialTheme.typography.labelMedium,
                    color = leviMuted,
                )
                HorizontalDivider(
                    Modifier.padding(vertical = 12.dp),
                    color = leviMuted.copy(alpha = 0.2f),
                )
                // The heading, the buttons and the closing divider all appear only for a non-empty
                // list. A message without attachments goes straight from the first divider to the
                // body.
                if (detail.attachments.isNotEmpty()) {
                    Text(
                        "Anhänge",
                        style = MaterialTheme.typography.labelLarge,
                        color = leviMuted,
                    )
                    // Each attachment becomes its own button. Its click passes the context
                    // captured at the top and that attachment to openAttachment, and its label
                    // joins fileName with the size as formatted by formatBytes.
                    detail.attachments.forEach { att ->
                        TextButton(onClick = { openAttachment(context, att) }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Default.AttachFile,
                                    contentDescription = null,
                                    tint = leviAccent,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("${att.fileName} (${formatBytes(att.size)})", color = leviText)
                            }
                        }
                    }
                    HorizontalDivider(
                        Modifier.padding(vertical = 8.dp),
                        color = leviMuted.copy(alpha = 0.2f),
                    )
                }
            }
            // Copying the property into a local val lets the null check below smart-cast it to
            // String for MailHtmlBody. Kotlin does not smart-cast a property declared in another
            // module.
            val html = detail.htmlBody
            // A null, empty or whitespace-only HTML body falls through to the plain-text branch.
            if (!html.isNullOrBlank()) {
                // The HTML view takes weight(1f), so it fills whatever height the header leaves.
                MailHtmlBody(
                    html = html,
                    darkTheme = darkTheme,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                )
            } else {
                // The plain-text branch has its own scroll state, separate from the header's, so
                // the body and the header scroll independently.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                ) {
                    // A blank plain body is replaced by "(Kein Inhalt)", so a message with neither
                    // an HTML nor a text body still shows a line instead of an empty area.
                    Text(
                        text = detail.plainBody.ifBlank { "(Kein Inhalt)" },
                        style = MaterialTheme.typography.bodyLarge,
                        color = leviText,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
