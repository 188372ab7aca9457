/*
 * Builds the mailbox screen in Compose: a modal drawer with the folder list, a top bar that
 * switches between the folder title and batch actions, and a content area handed to
 * MailboxScreenContent. MailboxScreen holds no mail state of its own. Messages, selection, search
 * text and the refresh flag all arrive as parameters, and every user action leaves through a
 * callback, so the screen only changes when the caller passes new values. One drawer state and one
 * coroutine scope are created at the top and shared by the drawer and the top bar, so either can
 * open or close the same drawer. Message rows pair a swipe wrapper with a clickable row, and
 * folder rows pick their icon from the folder's full name.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviBlue
import de.ixdevo.x.mail.ui.theme.LeviDanger
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted
import de.ixdevo.x.mail.ui.theme.LeviSurface
import de.ixdevo.x.mail.ui.theme.LeviText
import de.ixdevo.x.mail.ui.theme.LeviUnread
import de.ixdevo.x.mail.ui.theme.importanceColor

/**
 * Stateless entry point: it only remembers UI objects (drawer, scope, pull state) and forwards
 * each parameter unchanged to the drawer, top bar or content, so a new feature usually needs a
 * parameter here and one in the receiving composable.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MailboxScreen(
    email: String,
    folders: List<MailFolder>,
    selectedFolder: MailFolder?,
    messages: List<MailMessageSummary>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    connectionState: ConnectionState,
    connectionDetail: String?,
    lastSyncTimeMs: Long,
    formatDate: (Long) -> String,
    onFolderSelected: (MailFolder) -> Unit,
    onMessageClick: (MailMessageSummary) -> Unit,
    onToggleSeen: (MailMessageSummary) -> Unit,
    onToggleFlagged: (MailMessageSummary) -> Unit,
    onCycleImportance: (MailMessageSummary) -> Unit,
    onArchive: (MailMessageSummary) -> Unit,
    onDelete: (MailMessageSummary) -> Unit,
    onRefresh: () -> Unit,
    onSearchChange: (String) -> Unit,
    selectionMode: Boolean,
    selectedUids: Set<Long>,
    searchQuery: String,
    onEnterSelection: (Long) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onClearSelection: () -> Unit,
    onBatchArchive: () -> Unit,
    onBatchDelete: () -> Unit,
    onBatchRead: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The drawer starts closed on first composition and is remembered, so recompositions caused by
    // new messages or selection do not reset it.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so they need this scope; it is tied to the
    // composition and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Read once here and passed down, so the top bar and the content use the same haptic handle.
    val haptic = LocalHapticFeedback.current
    // The pull state takes isRefreshing from the caller on each recomposition, so the indicator
    // stays visible until the caller sets the flag back to false; pulling far enough calls
    // onRefresh.
    val pullState = rememberPullRefreshState(isRefreshing, onRefresh = onRefresh)

    // The drawer wraps the whole Scaffold, so it slides over both the top bar and the list.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = LeviBackground) {
                MailboxDrawerContent(
                    email = email,
                    folders = folders,
                    selectedFolder = selectedFolder,
                    onFolderSelected = onFolderSelected,
                    scope = scope,
                    drawerState = drawerState,
                )
            }
        },
        drawerState = drawerState,
        modifier = modifier,
    ) {
        // The Scaffold's innerPadding is passed to the content so the list starts below the top
        // bar.
        Scaffold(
            topBar = {
                MailboxTopBar(
                    selectionMode = selectionMode,
                    selectedUids = selectedUids,
                    selectedFolder = selectedFolder,
                    email = email,
                    onClearSelection = onClearSelection,
                    scope = scope,
                    drawerState = drawerState,
                    onBatchArchive = onBatchArchive,
                    onBatchDelete = onBatchDelete,
                    haptic = haptic,
                    onBatchRead = onBatchRead,
                )
            },
            containerColor = LeviBackground,
        ) { innerPadding ->
            MailboxScreenContent(
                padding = innerPadding,
                connectionState = connectionState,
                connectionDetail = connectionDetail,
                lastSyncTimeMs = lastSyncTimeMs,
                formatDate = formatDate,
                searchQuery = searchQuery,
                onSearchChange = onSearchChange,
                pullState = pullState,
                messages = messages,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                selectionMode = selectionMode,
                selectedUids = selectedUids,
                onToggleSelection = onToggleSelection,
                onEnterSelection = onEnterSelection,
                onMessageClick = onMessageClick,
                onToggleSeen = onToggleSeen,
                onToggleFlagged = onToggleFlagged,
                onCycleImportance = onCycleImportance,
                onArchive = onArchive,
                onDelete = onDelete,
                haptic = haptic,
            )
        }
    }
}

/** Drawer: account and the folder list with unread badges; picking a folder closes the drawer. */
@Composable
private fun MailboxDrawerContent(
    email: String,
    folders: List<MailFolder>,
    selectedFolder: MailFolder?,
    onFolderSelected: (MailFolder) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    Text("Levi-Mail", color = LeviGreen, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 0.dp))
    Text(email, color = LeviMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    // Folders are matched by fullName rather than by object identity, so a freshly loaded but
    // equal folder stays highlighted; with selectedFolder null no row is highlighted.
    folders.forEach { folder ->
        FolderRow(folder = folder, selected = folder.fullName == selectedFolder?.fullName) {
            // launch returns at once, so onFolderSelected runs while the drawer is still animating
            // closed rather than after it.
            scope.launch { drawerState.close() }
            onFolderSelected(folder)
        }
    }
}

/** Title bar: folder name and drawer button, or the batch actions while selecting. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MailboxTopBar(
    selectionMode: Boolean,
    selectedUids: Set<Long>,
    selectedFolder: MailFolder?,
    email: String,
    onClearSelection: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onBatchArchive: () -> Unit,
    onBatchDelete: () -> Unit,
    haptic: HapticFeedback,
    onBatchRead: () -> Unit,
) {
    TopAppBar(
        title = {
            if (selectionMode) {
                // Shows the size of the caller's set, so "0 ausgewählt" appears if the set empties
                // while selectionMode is still true.
                Text("${selectedUids.size} ausgewählt", color = LeviText)
            } else {
                Column {
                    // Without a selected folder the title falls back to "Posteingang".
                    Text(selectedFolder?.displayName ?: "Posteingang", color = LeviText)
                    Text(email, color = LeviMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        navigationIcon = {
            if (selectionMode) {
                // The close button only calls onClearSelection; the bar switches back only once
                // the caller turns selectionMode off.
                IconButton(onClick = onClearSelection) { Icon(Icons.Default.Close, "Auswahl beenden", tint = LeviText) }
            } else {
                // drawer.open() suspends for the animation, so it runs in the shared scope instead
                // of inside the click handler.
                IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, "Ordnerliste öffnen", tint = LeviText) }
            }
        },
        actions = {
            if (selectionMode) {
                // Each batch button plays the long-press haptic first and then calls its callback;
                // nothing here checks that the selection is non-empty.
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onBatchRead() }) {
                    Icon(Icons.Default.DoneAll, "Als gelesen markieren", tint = LeviText)
                }
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onBatchArchive() }) {
                    Icon(Icons.Default.Archive, "Archivieren", tint = LeviText)
                }
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onBatchDelete() }) {
                    Icon(Icons.Default.Delete, "Löschen", tint = LeviDanger)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = LeviSurface),
    )
}

/**
 * Wraps MessageRow in a swipe box: swiping from start to end archives an unread message but marks
 * a read one unread, and swiping from end to start deletes. Both directions are switched off in
 * selection mode. Example: an unread message swiped right calls archive once and stays dismissed,
 * while a read message swiped right calls toggleSeen and springs back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeableMessageRow(
    message: MailMessageSummary,
    formatDate: (Long) -> String,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleSeen: () -> Unit,
    onToggleFlagged: () -> Unit,
    onCycleImportance: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // Archive and delete return true so the box settles in the dismissed state; marking unread
    // and any other target, such as Settled, are refused and the row springs back, as the message
    // stays listed. Nothing is removed here: the list only changes if the caller's archive, delete
    // or seen callback updates messages. The remembered lambda reads the latest message and
    // callbacks, so a changed read state picks the right action.
    val current by rememberUpdatedState(message)
    val toggleSeen by rememberUpdatedState(onToggleSeen)
    val archive by rememberUpdatedState(onArchive)
    val delete by rememberUpdatedState(onDelete)
    // A swipe that reaches the edge asks twice, when the drag stops and when the row settles.
    // actedOn keeps that to one action per message; the row coming back to rest clears it.
    var actedOn by remember { mutableStateOf<MailMessageSummary?>(null) }
    // actedOn is compared by reference, so a new summary object counts as a new message even if it
    // equals the old one. Trace with message A: the first EndToStart call finds actedOn null, sets
    // it to A and calls delete; the second EndToStart call finds actedOn === A and only returns
    // true; a Settled call resets actedOn to null.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            val act = actedOn !== current
            actedOn = if (value == SwipeToDismissBoxValue.Settled) null else current
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> {
                    // A read message returns false after toggling, so the row returns to rest; an
                    // unread one returns true after archiving.
                    if (current.isSeen) { if (act) toggleSeen(); false } else { if (act) archive(); true }
                }
                SwipeToDismissBoxValue.EndToStart -> {
                    // Delete does not depend on the read state, unlike the start-to-end branch.
                    if (act) delete()
                    true
                }
                else -> false
            }
        },
    )

    // With both directions disabled in selection mode, drags cannot trigger archive or delete
    // while the user is picking rows.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = !selectionMode,
        enableDismissFromEndToStart = !selectionMode,
        backgroundContent = {
            val dir = dismissState.dismissDirection
            val color = when (dir) {
                // The colour uses the same read-state split as the swipe logic: blue while a read
                // message would be marked unread, green while an unread one would be archived.
                SwipeToDismissBoxValue.StartToEnd -> if (message.isSeen) LeviBlue.copy(alpha = 0.3f) else LeviGreen.copy(alpha = 0.3f)
                SwipeToDismissBoxValue.EndToStart -> LeviDanger.copy(alpha = 0.3f)
                else -> Color.Transparent
            }
            val icon = when (dir) {
                // When there is no direction the icon falls back to Archive, but it is drawn on a
                // transparent background.
                SwipeToDismissBoxValue.StartToEnd -> if (message.isSeen) Icons.Default.MarkEmailUnread else Icons.Default.Archive
                SwipeToDismissBoxValue.EndToStart -> Icons.Default.Delete
                else -> Icons.Default.Archive
            }
            val align = when (dir) {
                SwipeToDismissBoxValue.StartToEnd -> Alignment.CenterStart
                SwipeToDismissBoxValue.EndToStart -> Alignment.CenterEnd
                else -> Alignment.Center
            }
            Box(
                Modifier.fillMaxSize().background(color).padding(horizontal = 24.dp),
                contentAlignment = align,
            ) {
                Icon(icon, contentDescription = null, tint = LeviText)
            }
        },
    ) {
        // The inner row keeps its own tap, long press, seen, flag and importance handlers; the
        // swipe box only adds the drag gestures around it.
        MessageRow(
            message = message,
            formatDate = formatDate,
            selectionMode = selectionMode,
            selected = selected,
            onClick = onClick,
            onLongClick = onLongClick,
            onToggleSeen = onToggleSeen,
            onToggleFlagged = onToggleFlagged,
            onCycleImportance = onCycleImportance,
        )
    }
}

/**
 * Lays out one message: an unread dot or an equal-width gap, a column with sender, flags, date,
 * subject, preview and attachment icon, and a read toggle button that is hidden in selection mode.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    message: MailMessageSummary,
    formatDate: (Long) -> String,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleSeen: () -> Unit,
    onToggleFlagged: () -> Unit,
    onCycleImportance: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .background(if (selected) LeviGreen.copy(alpha = 0.10f) else LeviBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 8dp dot plus its 6dp end padding takes 14dp, the same as the spacer for read
        // messages, so sender text lines up on every row.
        if (!message.isSeen) {
            Box(
                modifier = Modifier
                    .padding(end = 6.dp, top = 8.dp)
                    .size(8.dp)
                    .background(LeviBlue, CircleShape),
            )
        } else {
            Spacer(Modifier.width(14.dp))
        }

        // weight(1f) gives the text column all the width left after the dot and the trailing
        // toggle button.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = message.from.ifBlank { "(Unbekannt)" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (message.isSeen) LeviMuted else LeviUnread,
                    fontWeight = if (message.isSeen) FontWeight.Normal else FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The importance flag is only drawn above NONE, so at NONE this row offers no
                    // tap target for cycling importance.
                    if (message.importance != ImportanceLevel.NONE) {
                        Icon(
                            imageVector = Icons.Default.Flag,
                            contentDescription = message.importance.label,
                            tint = message.importance.importanceColor(),
                            modifier = Modifier
                                .size(16.dp)
                                .clickable(onClick = onCycleImportance),
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    // The star is always drawn and toggles the flagged state on tap, even in
                    // selection mode.
                    Icon(
                        imageVector = if (message.isFlagged) Icons.Default.Star else Icons.Outlined.StarOutline,
                        contentDescription = "Favorit",
                        tint = if (message.isFlagged) Color(0xFFFFD700) else LeviMuted,
                        modifier = Modifier.size(18.dp).clickable(onClick = onToggleFlagged),
                    )
                    Spacer(Modifier.width(6.dp))
                    // formatDate is called again on every recomposition of the row.
                    Text(
                        text = formatDate(message.date),
                        style = MaterialTheme.typography.labelMedium,
                        color = LeviMuted,
                    )
                }
            }
            // The subject is not checked for blank, so an empty subject leaves an empty line.
            Text(
                text = message.subject,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (message.isSeen) LeviMuted else LeviText,
                fontWeight = if (message.isSeen) FontWeight.Normal else FontWeight.SemiBold,
            )
            // A blank preview is left out entirely; a long one is cut after two lines.
            if (message.preview.isNotBlank()) {
                Text(
                    text = message.preview,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = LeviMuted,
                )
            }
            if (message.hasAttachments) {
                Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "Anhang",
                    tint = LeviMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The read toggle is hidden in selection mode, so taps there go to the row's selection
        // handlers; the star and flag stay active.
        if (!selectionMode) {
            // The icon shows the current state, while the description names the state a tap
            // switches to.
            IconButton(onClick = onToggleSeen) {
                Icon(
                    imageVector = if (message.isSeen) Icons.Default.MarkEmailRead else Icons.Default.MarkEmailUnread,
                    contentDescription = if (message.isSeen) "Ungelesen" else "Gelesen",
                    tint = if (message.isSeen) LeviMuted else LeviGreen,
                )
            }
        }
    }
}

/**
 * One drawer entry with icon, name and an unread badge; a highlighted row is tinted and coloured
 * green.
 */
@Composable
private fun FolderRow(
    folder: MailFolder,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The icon comes from fullName, not displayName, so a renamed display label does not change
    // it.
    val icon = folderIcon(folder.fullName)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) LeviGreen.copy(alpha = 0.12f) else LeviBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = if (selected) LeviGreen else LeviMuted)
        Spacer(Modifier.width(12.dp))
        Text(text = folder.displayName, color = if (selected) LeviGreen else LeviText, modifier = Modifier.weight(1f))
        // The badge is shown only for a positive unread count; the BadgedBox has no content, so
        // only the badge is drawn.
        if (folder.unreadCount > 0) {
            BadgedBox(
                badge = {
                    Badge { Text(folder.unreadCount.toString()) }
                },
            ) { }
        }
    }
}

/**
 * Shows a coloured dot with a status text, and on the right the last sync time with an online or
 * offline icon.
 */
@Composable
internal fun ConnectionStatusBar(
    state: ConnectionState,
    detail: String?,
    lastSyncTimeMs: Long,
    formatDate: (Long) -> String,
) {
    // The dot colour comes from the state's indicatorColor value, so the state, not this bar,
    // decides it.
    val color = Color(state.indicatorColor)
    // A null or blank detail falls back to the state label; for example, detail "" shows
    // state.label, while detail "Timeout" shows "Timeout".
    val text = detail?.ifBlank { state.label } ?: state.label
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LeviSurface)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(color, CircleShape),
            )
            Spacer(Modifier.width(8.dp))
            // The text colour only distinguishes CONNECTED and OFFLINE; every other state is
            // muted.
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                color = when (state) {
                    ConnectionState.CONNECTED -> LeviGreen
                    ConnectionState.OFFLINE -> LeviDanger
                    else -> LeviMuted
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The sync part is hidden when lastSyncTimeMs is zero or less.
        if (lastSyncTimeMs > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = when (state) {
                        // Only OFFLINE gets the cloud-off icon; every other state shows the Wi-Fi
                        // icon.
                        ConnectionState.OFFLINE -> Icons.Default.CloudOff
                        else -> Icons.Default.Wifi
                    },
                    contentDescription = null,
                    tint = LeviMuted,
                    modifier = Modifier.size(12.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = formatDate(lastSyncTimeMs),
                    style = MaterialTheme.typography.labelSmall,
                    color = LeviMuted,
                )
            }
        }
    }
}

/**
 * Picks a drawer icon from the lowercased full name. Only the inbox needs an exact match; the
 * others match substrings in this order, so the first hit wins. Examples: "INBOX" gives Inbox,
 * "INBOX.Sent" gives Send because "inbox.sent" is not exactly "inbox", and "Deleted Items" gives
 * Delete. A name containing both "sent" and "draft" gets Send.
 */
private fun folderIcon(fullName: String): ImageVector {
    // Kotlin's lowercase() does not depend on the device locale, so the matches below behave the
    // same on every device.
    val normalized = fullName.lowercase()
    return when {
        normalized == "inbox" -> Icons.Default.Inbox
        normalized.contains("sent") -> Icons.Default.Send
        normalized.contains("draft") -> Icons.Default.Drafts
        normalized.contains("trash") || normalized.contains("deleted") -> Icons.Default.Delete
        normalized.contains("junk") || normalized.contains("spam") -> Icons.Default.Report
        else -> Icons.Default.Folder
    }
}
