/*
 * Renders the mailbox screen as a column of connection status bar, search field and a
 * pull-to-refresh list of swipeable message rows. All data arrives as parameters and every user
 * action leaves through a callback, so the composable keeps no state of its own. The selectionMode
 * flag changes what a tap and a long press on a row do and adds a checkbox over each row. The
 * isLoading flag and an empty message list decide whether the spinner or the empty-state text
 * shows. The pull gesture, the indicator and isRefreshing share the caller's pullState.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.ui.theme.leviGreen
import de.ixdevo.x.mail.ui.theme.leviMuted
import de.ixdevo.x.mail.ui.theme.leviText

/**
 * Inhalt des Mailbox-Screens (Statusleiste, Suche, Pull-Refresh-Liste).
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun MailboxScreenContent(
    padding: PaddingValues,
    connectionState: ConnectionState,
    connectionDetail: String?,
    lastSyncTimeMs: Long,
    formatDate: (Long) -> String,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    pullState: androidx.compose.material.pullrefresh.PullRefreshState,
    messages: List<MailMessageSummary>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    selectionMode: Boolean,
    selectedUids: Set<Long>,
    onToggleSelection: (Long) -> Unit,
    onMessageClick: (MailMessageSummary) -> Unit,
    onToggleSeen: (MailMessageSummary) -> Unit,
    onToggleFlagged: (MailMessageSummary) -> Unit,
    onCycleImportance: (MailMessageSummary) -> Unit,
    onArchive: (MailMessageSummary) -> Unit,
    onDelete: (MailMessageSummary) -> Unit,
    haptic: HapticFeedback,
    onEnterSelection: (Long) -> Unit
) {
    // The incoming padding is applied once to the whole column, so the status bar, the search
    // field and the list all stay inside it.
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        ConnectionStatusBar(connectionState, connectionDetail, lastSyncTimeMs, formatDate)

        // The field only reports edits through onSearchChange and does not filter messages here;
        // searchQuery is read again below only to choose the empty-state text.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            placeholder = { Text("Suche in Absender, Betreff, Inhalt…", fontSize = 13.sp) },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = "Suche")
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = leviMuted.copy(alpha = 0.3f),
                focusedBorderColor = leviGreen,
                unfocusedTextColor = leviText,
                focusedTextColor = leviText,
            ),
        )

        // pullRefresh sits on the Box around the LazyColumn so scrolling past the top of the list
        // drives pullState; the indicator and the spinner are aligned inside this same Box.
        Box(
            modifier = Modifier.fillMaxSize().pullRefresh(pullState),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // An empty list while loading skips this text so the spinner below is not covered
                // by it. A non-empty list is shown even while loading. The text is an item of the
                // list so a pull on it reaches pullRefresh.
                if (messages.isEmpty() && !isLoading) {
                    item {
                        // fillParentMaxSize makes this single item as large as the list viewport,
                        // so the text is centred on screen and not at the top.
                        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = if (searchQuery.isNotBlank()) "Keine Treffer" else "Keine Nachrichten",
                                color = leviMuted,
                            )
                        }
                    }
                }
                // Keys must be unique in a LazyColumn, so two messages with the same uid would
                // fail at runtime; the key keeps each row's state with its message when the list
                // changes.
                items(messages, key = { item -> item.uid }) { msg ->
                    Box {
                        // A row counts as selected when its uid is in selectedUids, e.g. {5, 9}
                        // marks uid 9. In selection mode, tap and long press both toggle
                        // selection; outside it, a tap opens the message and a long press starts
                        // selection.
                        SwipeableMessageRow(
                            message = msg,
                            formatDate = formatDate,
                            selected = msg.uid in selectedUids,
                            selectionMode = selectionMode,
                            onClick = {
                                if (selectionMode) onToggleSelection(msg.uid)
                                else onMessageClick(msg)
                            },
                            onLongClick = {
                                if (selectionMode) onToggleSelection(msg.uid)
                                else {
                                    // Haptic feedback fires only when selection mode starts, not
                                    // when toggling rows while already in it.
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onEnterSelection(msg.uid)
                                }
                            },
                            onToggleSeen = { onToggleSeen(msg) },
                            onToggleFlagged = { onToggleFlagged(msg) },
                            onCycleImportance = { onCycleImportance(msg) },
                            onArchive = { onArchive(msg) },
                            onDelete = { onDelete(msg) },
                        )
                        // The checkbox Box is drawn after the row inside the same parent Box, so
                        // it is layered over the row's right end.
                        if (selectionMode) {
                            Box(
                                modifier = Modifier.fillMaxSize().padding(8.dp),
                                contentAlignment = androidx.compose.ui.Alignment.CenterEnd,
                            ) {
                                // With onCheckedChange null the checkbox only shows state and
                                // handles no clicks; selection changes go through the row's click
                                // handlers.
                                Checkbox(
                                    checked = msg.uid in selectedUids,
                                    onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = leviGreen,
                                        uncheckedColor = leviMuted
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Declared after the list so it draws on top; it follows isRefreshing, while the first
            // load uses the separate spinner below.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
                contentColor = leviGreen,
            )

            // This is the complement of the empty-text condition for an empty list: isLoading true
            // shows only the spinner, false shows only the text.
            if (isLoading && messages.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = leviGreen,
                )
            }
        }
    }
}
