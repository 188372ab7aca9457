/*
 * Turns a list of message summaries into lazy-list content: each message gets a swipeable row
 * followed by a divider. Selection state and per-message callbacks are captured at construction,
 * and invoke binds the current message into each callback. Because the class is itself a function
 * of LazyListScope, an instance can be passed wherever such a content lambda is expected.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import de.ixdevo.x.mail.model.MailMessageSummary

// Content of the mailbox LazyColumn: one row per message, keyed by its uid.
private class MailboxListItems(
    private val messages: List<MailMessageSummary>,
    private val formatDate: (Long) -> String,
    private val selectionMode: Boolean,
    private val selectedUids: Set<Long>,
    private val onToggleSelection: (Long) -> Unit,
    private val onMessageClick: (MailMessageSummary) -> Unit,
    private val onToggleSeen: (MailMessageSummary) -> Unit,
    private val onToggleFlagged: (MailMessageSummary) -> Unit,
    private val onCycleImportance: (MailMessageSummary) -> Unit,
    private val onArchive: (MailMessageSummary) -> Unit,
    private val onDelete: (MailMessageSummary) -> Unit,
    private val haptic: HapticFeedback,
    private val onEnterSelection: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * A tap depends on selectionMode: while selecting it toggles the message's uid, otherwise it
     * opens the message. A long press always gives haptic feedback, but it starts selection only
     * when selection is not already active.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Keying by uid keeps each row's state tied to its message when the list changes;
        // duplicate uids would make Compose reject the keys.
        lazyListScope.items(messages, key = { it.uid }) { msg ->
            SwipeableMessageRow(
                message = msg,
                formatDate = formatDate,
                selectionMode = selectionMode,
                selected = msg.uid in selectedUids,
                onClick = { if (selectionMode) onToggleSelection(msg.uid) else onMessageClick(msg) },
                onToggleSeen = { onToggleSeen(msg) },
                onToggleFlagged = { onToggleFlagged(msg) },
                onCycleImportance = { onCycleImportance(msg) },
                onArchive = { onArchive(msg) },
                onDelete = { onDelete(msg) },
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    if (!selectionMode) onEnterSelection(msg.uid)
                }
            )
            // animateItem depends on the uid keys to animate the divider as rows are added,
            // removed or reordered.
            HorizontalDivider(modifier = Modifier.animateItem())
        }
    }
}
