/*
 * Draws the row for one index of a lazy mailbox list; the class is itself a composable function of
 * the item scope and index. It looks up the message summary and works out whether it is selected.
 * It then passes SwipeableMessageRow closures that bind each callback to that message, and draws a
 * divider below the row.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.ui.theme.leviMuted

internal class MailboxItemsContent(
    private val items: List<MailMessageSummary>,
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
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val msg = items[index]
        // Selection is tracked by uid, so a message counts as selected whenever its uid is in
        // selectedUids.
        val isSelected = msg.uid in selectedUids
        // While selectionMode is on, a click toggles this uid instead of opening the message; a
        // long click gives long-press haptic feedback before entering selection with this uid.
        SwipeableMessageRow(
            message = msg,
            formatDate = formatDate,
            selectionMode = selectionMode,
            selected = isSelected,
            onClick = {
                if (selectionMode) onToggleSelection(msg.uid) else onMessageClick(msg)
            },
            onLongClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onEnterSelection(msg.uid)
            },
            onToggleSeen = { onToggleSeen(msg) },
            onToggleFlagged = { onToggleFlagged(msg) },
            onCycleImportance = { onCycleImportance(msg) },
            onArchive = { onArchive(msg) },
            onDelete = { onDelete(msg) },
        )
        HorizontalDivider(color = leviMuted.copy(alpha = 0.15f))
    }
}
