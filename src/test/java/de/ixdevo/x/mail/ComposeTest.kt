/*
 * Exercises composing, sending and scheduling mail end to end: each test logs in against
 * TestServers, drives the compose screen by content descriptions and labels, and then checks what
 * arrived in the BEN account's INBOX on the test mail server. Assertions read both the screen and
 * the view model's state, so they can check the draft body, attachments and pending counts that
 * the screen does not show. The scheduled-send test also runs ScheduledSendWorker directly and
 * inspects the scheduled_mail table and the posted notifications.
 */
package de.ixdevo.x.mail

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.ComposeAttachment
import de.ixdevo.x.mail.model.ComposeMode
import de.ixdevo.x.mail.work.ScheduledSendWorker
import jakarta.mail.internet.MimeMultipart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    /**
     * Kept in a field so received() can read server folders; the RuleChain puts the Compose rule
     * inside it, so the servers come up before any activity launches and stop after it closes.
     */
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** What reached Ben's inbox over SMTP. */
    private fun received() = servers.folder(TestServers.BEN, "INBOX").messages.map { it.mimeMessage }

    @Test
    fun newMessageWithSignatureTemplatesAndAttachmentIsDelivered() {
        val scenario = compose.launchLoggedIn()
        SecureCredentialStore(context).setSignature("Gruss Anna")
        compose.onNodeWithContentDescription("Verfassen").performClick()
        compose.waitForText("Neue Nachricht")
        // The signature was stored just before compose opened, and a new draft starts with two
        // blank lines, the "--" separator and that signature.
        assertEquals("\n\n--\nGruss Anna", scenario.state().compose!!.body)
        // Each chip is scrolled into view before the click, and each click adds its own text to
        // the body, which the next assertion checks by fragment.
        for (chip in listOf("Signatur", "Termin", "Liste", "Vorlage")) compose.onNodeWithText(chip).performScrollTo().performClick()
        val body = scenario.state().compose!!.body
        // The whole body is passed as the assertion message, so a failure prints the draft.
        assertTrue(body, body.contains("Viele Grüße") && body.contains("Terminvorschlag:") && body.contains("• \n• \n• \n"))

        // The file is written to the cache dir so that its file Uri can serve as the picker result
        // below.
        val file = File(context.cacheDir, "notiz.txt").apply { writeText("Anhang-Inhalt") }
        compose.onNodeWithContentDescription("Anhaenge").performClick()
        // Robolectric records the picker launch instead of showing it; the test checks that it is
        // a GET_CONTENT intent and answers with RESULT_OK and the file's Uri.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The attachment is only seen after the result is handled, so the test waits for exactly
        // one attachment in state before it sends.
        compose.waitForState(scenario) { it.compose!!.attachments.size == 1 }
        compose.onNodeWithText("An").performTextInput(TestServers.BEN)
        compose.onNodeWithText("Betreff").performTextInput("Hallo Ben")
        compose.onNodeWithContentDescription("Senden").performClick()
        // Send clears the draft and ends loading; delivery is polled separately because the state
        // change alone does not show that the mail reached the server.
        compose.waitForState(scenario) { it.compose == null && !it.isLoading }
        compose.waitFor { received().isNotEmpty() }
        val mail = received().single()
        assertEquals("Hallo Ben", mail.subject)
        // With an attachment the message is multipart: part 0 is the text body and part 1 is the
        // file.
        val parts = mail.content as MimeMultipart
        // CRLF is turned into LF first, because the MIME text may carry CRLF line ends while the
        // draft used LF.
        assertTrue((parts.getBodyPart(0).content as String).replace("\r\n", "\n").startsWith("\n\n--\nGruss Anna"))
        assertEquals("Anhang-Inhalt", String(parts.getBodyPart(1).inputStream.readBytes()))
        // After sending, the mailbox list with its grouped thread entry is shown again.
        compose.waitForText("AW: Angebot (3)")
    }

    @Test
    fun replyReplyAllAndForwardFromAnOpenedMessage() {
        val scenario = compose.launchLoggedIn()
        val vm = scenario.viewModel()
        // Opens the grouped thread entry through the view model; the CC line then confirms that
        // the detail view has loaded.
        scenario.onActivity { vm.openMessage(scenario.state().messages.first { it.subject == "AW: Angebot (3)" }) }
        compose.waitForText("CC: carl@levitest.example")
        compose.onNodeWithContentDescription("Antworten").performClick()
        compose.waitForText("Antworten")
        val reply = scenario.state().compose!!
        // The opened message's subject is already "AW: Angebot", so the reply keeps it as it is
        // instead of adding a second "AW: ", and it drops the list's "(3)" count.
        assertEquals("AW: Angebot", reply.subject)
        assertEquals(TestServers.BEN, reply.to)
        assertTrue(reply.body, reply.body.contains("schrieb Ben Berger <${TestServers.BEN}>:\nLetzte Version im Anhang."))
        compose.onNodeWithContentDescription("Senden").performClick()
        compose.waitFor { received().size == 1 }
        compose.waitForState(scenario) { it.compose == null && !it.isLoading }
        // Both threading headers carry the opened message's Message-ID.
        assertEquals("<angebot-3@levitest.example>", received()[0].getHeader("In-Reply-To")[0])
        assertEquals("<angebot-3@levitest.example>", received()[0].getHeader("References")[0])
        // The quoted sender address in angle brackets keeps the reply plain text.
        assertTrue(received()[0].isMimeType("text/plain"))
        assertTrue((received()[0].content as String).contains("schrieb Ben Berger <${TestServers.BEN}>:"))

        // The next two modes are started on the same opened message without the UI, so only the
        // drafts in state are checked and nothing is sent.
        scenario.onActivity { vm.startReply(ComposeMode.REPLY_ALL) }
        val all = scenario.state().compose!!
        // Reply-all puts TestServers.BEN and then TestServers.ANNA in To, comma-separated, and
        // keeps the original CC.
        assertEquals("${TestServers.BEN}, ${TestServers.ANNA}", all.to)
        assertEquals("carl@levitest.example", all.cc)

        scenario.onActivity { vm.startReply(ComposeMode.FORWARD) }
        val forward = scenario.state().compose!!
        // Forward puts "WG: " in front of the full original subject, leaves To empty and sets no
        // In-Reply-To.
        assertEquals("WG: AW: Angebot", forward.subject)
        assertEquals("", forward.to)
        assertNull(forward.inReplyTo)
        assertTrue(forward.body.contains("Weitergeleitete Nachricht:\nVon: Ben Berger"))
    }

    @Test
    fun sendingWithoutRecipientShowsErrorAndSendsNothing() {
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithContentDescription("Verfassen").performClick()
        compose.waitForText("Neue Nachricht")
        compose.onNodeWithContentDescription("Senden").performClick()
        // The error text comes from the view model, and the draft stays open with nothing
        // delivered.
        compose.waitForText("Empfänger fehlt")
        assertTrue(received().isEmpty())
        assertTrue(scenario.state().compose != null)
    }

    @Test
    fun scheduledMailIsStoredSentByTheWorkerAndWhenLoadingMessages() {
        val scenario = compose.launchLoggedIn()
        val vm = scenario.viewModel()
        compose.onNodeWithContentDescription("Verfassen").performClick()
        compose.onNodeWithText("An").performTextInput(TestServers.BEN)
        compose.onNodeWithText("Betreff").performTextInput("Später")
        // The time taken before the click bounds sendAt from below; the check allows 15 minutes
        // plus up to one minute, so with before = 0 any sendAt from 900000 to 960000 passes.
        val before = System.currentTimeMillis()
        compose.onNodeWithText("in 15 Min.").performScrollTo().performClick()
        // A scheduled draft closes the compose screen and is counted as pending rather than sent.
        compose.waitForState(scenario) { it.compose == null && it.pendingScheduledCount == 1 }
        val pending = runBlocking { database().scheduledMailDao().pending() }.single()
        assertTrue(pending.sendAt - before in 15 * 60_000L..15 * 60_000L + 60_000L)
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Ausstehende Sends")

        // Schedules through the view model without the UI; scheduleCompose(0) makes the mail due
        // at once, so the worker below sends it while the 15-minute mail stays pending.
        fun schedule(to: String, subject: String, attachments: List<ComposeAttachment> = emptyList()) = scenario.onActivity {
            vm.startCompose()
            vm.updateCompose(vm.uiState.value.compose!!.copy(to = to, subject = subject, attachments = attachments))
            vm.scheduleCompose(0)
        }
        val file = File(context.cacheDir, "plan.txt").apply { writeText("Geplanter Anhang") }
        schedule(TestServers.BEN, "Sofort", listOf(ComposeAttachment(Uri.fromFile(file), "plan.txt", "text/plain", 0L)))
        // An address with two @ signs gives a mail that the worker cannot send, so it ends in
        // ERROR with lastError filled in.
        schedule("a@b@c", "Kaputt")
        compose.waitForState(scenario) { it.pendingScheduledCount == 3 }
        file.delete() // the stored copy is sent
        // The worker runs in place through TestListenableWorkerBuilder, without WorkManager
        // scheduling, and it still reports success although one mail failed.
        val result = runBlocking { TestListenableWorkerBuilder<ScheduledSendWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("Sofort"), received().map { it.subject })
        val attached = (received()[0].content as MimeMultipart).getBodyPart(1)
        assertEquals("plan.txt" to "Geplanter Anhang", attached.fileName to String(attached.inputStream.readBytes()))
        val rows = runBlocking { database().scheduledMailDao().pending() }
        assertEquals(listOf("Später"), rows.map { it.subject })
        // Raw SQL reads every row, because pending() returns only the PENDING ones; ordering by
        // subject fixes the order to Kaputt, Sofort, Später.
        database().openHelper.readableDatabase.query("SELECT subject, status, lastError FROM scheduled_mail ORDER BY subject").use { c ->
            val statuses = generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getString(2)) else null }.toList()
            assertEquals(listOf("Kaputt" to "ERROR", "Sofort" to "SENT", "Später" to "PENDING"), statuses.map { it.first to it.second })
            assertTrue(statuses[0].third.isNotBlank())
        }
        // The shadow NotificationManager lists every notification posted during the test,
        // including the worker's summary.
        val notes = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notes.any { it.extras.getString("android.title") == "Geplante Mails gesendet" })

        // A further due mail checks the second send path: loading a folder sends due scheduled
        // mail with no worker run, so the pending count of 2 here is Später plus this mail.
        schedule(TestServers.BEN, "Beim Laden")
        compose.waitForState(scenario) { it.pendingScheduledCount == 2 }
        scenario.onActivity { vm.selectFolder(scenario.state().folders.first { it.fullName == "INBOX" }) }
        compose.waitFor { received().any { it.subject == "Beim Laden" } }
    }
}
