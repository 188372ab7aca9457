/*
 * Tests per-message actions on the ANNA mailbox on GreenMail: opening a message, flag toggles,
 * swipe gestures, importance, archive and delete moves, snooze reminders and multi-select batches.
 * Results are checked on the server through serverFlag and servers.subjects, not only in UI state,
 * so each action must really reach IMAP. Workers such as SnoozeWorker are run directly with
 * TestListenableWorkerBuilder, and the Room database is queried to check what was stored.
 */
package de.ixdevo.x.mail

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.work.SnoozeWorker
import jakarta.mail.Flags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Reads the IMAP flag of the first server message with that subject in the folder; it throws
     * if no such subject exists.
     */
    private fun serverFlag(subject: String, flag: Flags.Flag, folder: String = "INBOX") =
        servers.folder(TestServers.ANNA, folder).messages.first { it.mimeMessage.subject == subject }.isSet(flag)

    /**
     * Searches the view tree depth-first and returns the first WebView, used to reach the view
     * that shows an HTML body.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun openMessageShowsBodyHeadersAttachmentsAndMarksSeen() {
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithText("Rechnung März").performClick()
        // Checks the header lines, the body text and the attachment label; 2048 bytes are shown as
        // "2,0 KB", with a German decimal comma.
        compose.waitForText("Von: Carl Clausen <carl@levitest.example>")
        compose.waitForText("Die Rechnung liegt bei.")
        compose.waitForText("An: ${TestServers.ANNA}")
        compose.waitForText("rechnung.pdf (2,0 KB)")
        // Opening the message has set SEEN on the server.
        assertTrue(serverFlag("Rechnung März", Flags.Flag.SEEN))
        // Tapping the attachment starts an ACTION_VIEW intent, which Robolectric records instead
        // of launching.
        compose.onNodeWithText("rechnung.pdf (2,0 KB)").performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The intent's data Uri must resolve through the content resolver to all 2048 attachment
        // bytes.
        assertEquals(2048, context.contentResolver.openInputStream(opened.data!!)!!.readBytes().size)

        val vm = scenario.viewModel()
        scenario.onActivity { vm.openMessage(scenario.state().messages.first { it.subject == "AW: Angebot (3)" }) }
        compose.waitForText("CC: carl@levitest.example")
        scenario.onActivity { vm.openMessage(scenario.state().messages.first { it.subject == "Newsletter" }) }
        // For the HTML mail, the test first waits for the HTML body in state and then for a
        // WebView to exist in the window.
        compose.waitForState(scenario) { it.selectedMessage?.htmlBody != null }
        // onActivity returns no value, so the lookup stores its result in a local var captured by
        // the lambda.
        compose.waitFor { scenario.let { s -> var w: WebView? = null; s.onActivity { w = webView(it.window.decorView) }; w != null } }
        scenario.onActivity {
            val html = shadowOf(webView(it.window.decorView)!!).lastLoadDataWithBaseURL.data
            // The loaded page must hold both the mail's heading and the colour value #0F1115.
            assertTrue(html, html.contains("<h1>Neuigkeiten</h1>") && html.contains("#0F1115"))
        }
    }

    @Test
    fun seenAndFlaggedToggleOnTheServerFromListAndDetail() {
        val scenario = compose.launchLoggedIn()
        compose.onAllNodesWithContentDescription("Gelesen").onFirst().performClick() // newest unseen row: Rechnung
        compose.waitFor { serverFlag("Rechnung März", Flags.Flag.SEEN) }
        compose.onAllNodesWithContentDescription("Favorit").onFirst().performClick() // Newsletter
        compose.waitFor { serverFlag("Newsletter", Flags.Flag.FLAGGED) }
        // Besides the server flag, the list entry in state must show the star as well.
        compose.waitForState(scenario) { s -> s.messages.first { it.subject == "Newsletter" }.isFlagged }

        compose.onNodeWithText("Newsletter").performClick()
        compose.waitForText("Von: News <news@levitest.example>")
        // In the detail view the same flags are toggled by other controls and are turned off here.
        compose.onNodeWithContentDescription("Markieren").performClick()
        compose.waitFor { !serverFlag("Newsletter", Flags.Flag.FLAGGED) }
        compose.onNodeWithContentDescription("Gelesen-Status").performClick()
        compose.waitFor { !serverFlag("Newsletter", Flags.Flag.SEEN) }
        compose.waitForState(scenario) { s -> s.selectedMessage?.summary?.isSeen == false }
    }

    @Test
    fun swipingAReadRowMarksItUnreadAndSwipingAgainArchivesIt() {
        val scenario = compose.launchLoggedIn()
        val row = compose.onAllNodesWithText("Newsletter").onFirst()
        // A rightward swipe of 1000 px from near the left edge marks a read row unread.
        row.performTouchInput { swipeRight(startX = left + 10f, endX = left + 1000f, durationMillis = 200) }
        compose.waitFor { !serverFlag("Newsletter", Flags.Flag.SEEN) }
        compose.waitForState(scenario) { s -> !s.messages.first { it.subject == "Newsletter" }.isSeen }
        // The row springs back, and the next swipe sees it unread.
        row.assertIsDisplayed()
        // Recording starts just before the second swipe, so any error from the archive move ends
        // up in states.
        val states = scenario.viewModel().recordStates()
        row.performTouchInput { swipeRight(startX = left + 10f, endX = left + 1000f, durationMillis = 200) }
        compose.waitFor { servers.subjects(TestServers.ANNA, "Archive").isNotEmpty() }
        // One swipe is one move: no second copy in the archive, and no second move that fails.
        servers.awaitImapIdle()
        compose.waitForIdle()
        // Both idle waits come first, so a late duplicate move would already show in this archive
        // list.
        assertEquals(listOf("Newsletter"), servers.subjects(TestServers.ANNA, "Archive"))
        assertEquals(emptyList<String>(), states.mapNotNull { it.error })
    }

    @Test
    fun importanceCyclesAndIsKeptAfterReload() {
        val scenario = compose.launchLoggedIn()
        // A lambda, so each call reads the current state instead of the summary seen at launch.
        val rechnung = { scenario.state().messages.first { it.subject == "Rechnung März" } }
        // Cycling from the start value gives LOW, and the next cycle gives NORMAL.
        scenario.onActivity { scenario.viewModel().cycleImportance(rechnung()) }
        compose.waitFor { rechnung().importance == ImportanceLevel.LOW }
        scenario.onActivity { scenario.viewModel().cycleImportance(rechnung()) }
        compose.waitFor { rechnung().importance == ImportanceLevel.NORMAL }
        scenario.onActivity { scenario.viewModel().refresh() }
        compose.waitForState(scenario) { !it.isRefreshing && rechnung().importance == ImportanceLevel.NORMAL }
        // The importance is stored per account, folder and UID as the enum name, and it survives
        // the refresh.
        val stored = runBlocking { database().messageMetaDao().get(TestServers.ANNA, "INBOX", rechnung().uid) }
        assertEquals("NORMAL", stored!!.importance)
    }

    @Test
    fun archiveDeleteAndDeleteInTrashMoveOnTheServer() {
        val scenario = compose.launchLoggedIn()
        val vm = scenario.viewModel()
        fun msg(subject: String) = scenario.state().messages.first { it.subject.startsWith(subject) }
        scenario.onActivity { vm.archiveMessage(msg("Newsletter")) }
        compose.waitFor { servers.subjects(TestServers.ANNA, "Archive") == listOf("Newsletter") }
        scenario.onActivity { vm.deleteMessage(msg("Rechnung")) }
        // Delete moves the message into Trash and removes it from INBOX.
        compose.waitFor { servers.subjects(TestServers.ANNA, "Trash") == listOf("Rechnung März") && "Rechnung März" !in servers.subjects(TestServers.ANNA, "INBOX") }

        scenario.onActivity { vm.selectFolder(scenario.state().folders.first { it.fullName == "Trash" }) }
        var trashed: MailMessageSummary? = null
        // The predicate captures the matching Trash entry with also, so the next delete acts on
        // its Trash copy.
        compose.waitForState(scenario) { s -> s.selectedFolder?.fullName == "Trash" && s.messages.singleOrNull { it.subject == "Rechnung März" }?.also { trashed = it } != null }
        scenario.onActivity { vm.deleteMessage(trashed!!) }
        // A delete inside Trash removes the message instead of moving it again, so Trash ends up
        // empty.
        compose.waitFor { servers.folder(TestServers.ANNA, "Trash").messageCount == 0 }
    }

    @Test
    fun archiveWithoutArchiveFolderShowsError() {
        servers.append(TestServers.BEN, "INBOX", "Hallo Ben", "Anna <${TestServers.ANNA}>", "Hi.", 5)
        // Logs in as BEN, whose mailbox has no Archive folder, with one appended message to act
        // on.
        val scenario = compose.launchLoggedIn(TestServers.BEN, TestServers.BEN_PASSWORD)
        scenario.onActivity { scenario.viewModel().archiveMessage(scenario.state().messages.first()) }
        compose.waitForText("Archiv-Ordner nicht gefunden")
        // After the error the message is still in INBOX.
        assertEquals(1, servers.folder(TestServers.BEN, "INBOX").messageCount)
    }

    @Test
    fun snoozeIsStoredAndTheWorkerRemindsOnceDue() {
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithText("Rechnung März").performClick()
        compose.waitForText("Von: Carl Clausen <carl@levitest.example>")
        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Schlafen…").performClick()
        compose.onNodeWithText("In 1 Stunde").performClick()
        // Snoozed for one hour, the entry is due within two hours but not yet, so the worker run
        // right after posts no reminder.
        compose.waitFor { runBlocking { database().snoozedMessageDao().due(System.currentTimeMillis() + 2 * 3_600_000L) }.size == 1 }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<SnoozeWorker>(context).build().doWork() })
        // Reminders are told apart from other notifications by the "reminder" channel id.
        fun reminders() = notifications.allNotifications.filter { it.channelId == "reminder" }
        assertTrue(reminders().isEmpty())

        // Delay 0 makes the same message due at once; the next worker run posts exactly one
        // reminder and removes the entry, so nothing is due even at Long.MAX_VALUE.
        scenario.onActivity { scenario.viewModel().snoozeMessage(scenario.state().selectedMessage!!.summary, 0) }
        compose.waitFor { runBlocking { database().snoozedMessageDao().due(System.currentTimeMillis()) }.isNotEmpty() }
        runBlocking { TestListenableWorkerBuilder<SnoozeWorker>(context).build().doWork() }
        val reminder = reminders().single()
        assertEquals("Erinnerung: Rechnung März", reminder.extras.getString("android.title"))
        assertTrue(runBlocking { database().snoozedMessageDao().due(Long.MAX_VALUE) }.isEmpty())
    }

    @Test
    fun multiSelectBatchActionsActOnEverySelectedMessage() {
        // Fresh messages (new UIDs) of their own, from other senders so that they are not grouped.
        for ((i, name) in listOf("Batch A", "Batch B", "Batch C").withIndex()) {
            servers.append(TestServers.ANNA, "INBOX", name, "Sender$i <s$i@levitest.example>", "Inhalt $name", 1L + i)
        }
        val scenario = compose.launchLoggedIn()
        // A long press starts selection mode with the first row, a plain tap adds the second, and
        // the wait checks the selection size.
        fun select(first: String, second: String?) {
            compose.onNodeWithText(first).performTouchInput { longClick() }
            second?.let { compose.onNodeWithText(it).performClick() }
            compose.waitForState(scenario) { it.selectedUids.size == if (second == null) 1 else 2 }
        }
        select("Batch A", "Batch B")
        compose.waitForText("2 ausgewählt")
        compose.onNodeWithContentDescription("Als gelesen markieren").performClick()
        // Both selected messages get SEEN on the server, and selection mode then ends.
        compose.waitFor { serverFlag("Batch A", Flags.Flag.SEEN) && serverFlag("Batch B", Flags.Flag.SEEN) }
        compose.waitForState(scenario) { s -> !s.selectionMode && s.messages.filter { it.subject.startsWith("Batch ") }.count { it.isSeen } == 2 }

        // GreenMail numbers messages by the live folder, not per session, so two parallel moves out
        // of one folder could hit the wrong message there; each move batch holds one message.
        select("Batch A", null)
        compose.onNodeWithContentDescription("Archivieren").performClick()
        compose.waitFor { servers.subjects(TestServers.ANNA, "Archive") == listOf("Batch A") }
        // After the move, selection mode ends and the row leaves the list.
        compose.waitForState(scenario) { s -> !s.selectionMode && s.messages.none { it.subject == "Batch A" } }

        select("Batch C", null)
        compose.onNodeWithContentDescription("Löschen").performClick()
        // Delete on a single selected row moves it into Trash.
        compose.waitFor { servers.subjects(TestServers.ANNA, "Trash") == listOf("Batch C") }
    }
}
