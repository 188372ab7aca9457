/*
 * Checks the mailbox list: the folder drawer with nested folders and unread badges, search
 * filtering, pull-to-refresh with its connection bar, the local cache shown before the server
 * answers, and offline handling with reconnect on network return and on resume. Several tests
 * record the view model's state sequence with recordStates(), so that transitions such as SYNCING
 * before CONNECTED can be asserted after the fact. Server content is changed mid-test by appending
 * messages through TestServers or by stopping and restarting the GreenMail server.
 */
package de.ixdevo.x.mail

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import de.ixdevo.x.mail.data.MailRepository
import de.ixdevo.x.mail.model.ConnectionState
import de.ixdevo.x.mail.model.MailMessageSummary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MailboxTest {
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    @Test
    fun drawerShowsUnreadBadgesAndLoadsThePickedFolderInboxTabGoesBack() {
        // Appended before login, so the archive holds exactly one message when the drawer loads
        // it.
        servers.append(TestServers.ANNA, "Archive", "Altes Projekt", "Ben <${TestServers.BEN}>", "Abgeschlossen.", 3000)
        val user = servers.greenMail.managers.userManager.getUser(TestServers.ANNA)
        // Creates a parent folder and a child, with "." as separator, directly in GreenMail's host
        // manager.
        for (name in listOf("Projekte", "Projekte.Alt")) servers.greenMail.managers.imapHostManager.createMailbox(user, name)
        val scenario = compose.launchLoggedIn()
        // A subfolder is listed once, one level below its parent.
        val projects = scenario.state().folders.filter { it.fullName.startsWith("Projekte") }
        // The child is shown as "  Alt" at depth 1: its display name drops the parent prefix and
        // is indented by two spaces.
        assertEquals(setOf("Projekte" to 0, "  Alt" to 1), projects.map { it.displayName to it.depth }.toSet())
        assertEquals(2, projects.size)
        compose.onNodeWithContentDescription("Ordnerliste öffnen").performClick()
        compose.waitForText("Archiv")
        compose.waitForText("4") // unread badge of the inbox
        // The drawer labels the folder whose full name is "Archive" as "Archiv".
        compose.onNodeWithText("Archiv").performClick()
        compose.waitForState(scenario) { it.selectedFolder?.fullName == "Archive" && it.messages.map { m -> m.subject } == listOf("Altes Projekt") }
        compose.waitForText("Altes Projekt")
        // The "Postfach" tab returns to INBOX and its three list entries.
        compose.onNodeWithText("Postfach").performClick()
        compose.waitForState(scenario) { it.selectedFolder?.fullName == "INBOX" && it.messages.size == 3 }
    }

    @Test
    fun searchNarrowsTheListAndShowsNoMatch() {
        val scenario = compose.launchLoggedIn()
        // The field is found by its placeholder; after input it shows the typed text, so later
        // lookups use the current query.
        val field = compose.onNodeWithText("Suche in Absender, Betreff, Inhalt…")
        field.performTextInput("rechnung")
        // Search ignores case, so "rechnung" finds "Rechnung März", and in the next step it also
        // matches the sender address.
        compose.waitForState(scenario) { it.messages.map { m -> m.subject } == listOf("Rechnung März") }
        compose.onNodeWithText("rechnung").performTextReplacement("carl@")
        compose.waitForState(scenario) { it.messages.map { m -> m.subject } == listOf("Rechnung März") }
        compose.onNodeWithText("carl@").performTextReplacement("zzz")
        compose.waitForText("Keine Treffer")
    }

    @Test
    fun pullToRefreshReloadsAndTheBarGoesFromSyncingToConnected() {
        val scenario = compose.launchLoggedIn()
        // Recording starts before the append and the pull, so the list catches every state of this
        // refresh.
        val states = scenario.viewModel().recordStates()
        servers.append(TestServers.ANNA, "INBOX", "Neu eingetroffen", "Ben <${TestServers.BEN}>", "Frisch.", 0)
        // The swipe starts on a list row and drags 1200 px down, which triggers pull-to-refresh.
        compose.onAllNodesWithText("Newsletter").onFirst().performTouchInput { swipeDown(startY = centerY, endY = centerY + 1200f, durationMillis = 600) }
        compose.waitForState(scenario) { !it.isRefreshing && it.messages.any { m -> m.subject == "Neu eingetroffen" } }
        val bar = states.map { it.connectionState }
        // The first SYNCING must come before the last CONNECTED: [CONNECTED, SYNCING, CONNECTED]
        // gives 1 in 0 until 2 and passes, while a missing SYNCING gives -1 and fails.
        assertTrue(bar.toString(), bar.indexOf(ConnectionState.SYNCING) in 0 until bar.lastIndexOf(ConnectionState.CONNECTED))
        // The new unseen message raises the INBOX unread count to 5.
        assertEquals(5, scenario.state().folders.first { it.fullName == "INBOX" }.unreadCount)
        assertTrue(scenario.state().lastSyncTimeMs > 0)
        compose.waitForText("Verbunden")

        // An empty folder refreshes on a pull as well.
        scenario.onActivity { scenario.viewModel().selectFolder(scenario.state().folders.first { it.fullName == "Trash" }) }
        // With no rows, the empty placeholder serves as the swipe target for the pull.
        compose.waitForText("Keine Nachrichten")
        servers.append(TestServers.ANNA, "Trash", "Weggeworfen", "Ben <${TestServers.BEN}>", "Alt.", 0)
        compose.onNodeWithText("Keine Nachrichten").performTouchInput { swipeDown(startY = centerY, endY = centerY + 1200f, durationMillis = 600) }
        compose.waitForState(scenario) { it.messages.any { m -> m.subject == "Weggeworfen" } }
    }

    @Test
    fun cachedMessagesShowBeforeTheServerAnswers() {
        val scenario = compose.launchLoggedIn()
        val inbox = scenario.state().selectedFolder!!
        runBlocking {
            // Writes a message that exists only in the local cache, with a UID the server does not
            // have.
            MailRepository(ApplicationProvider.getApplicationContext()).cacheMessages(
                TestServers.ANNA,
                listOf(MailMessageSummary(9999, "INBOX", "Nur im Cache", "x@levitest.example", TestServers.ANNA, 1L, "", true, false)),
            )
        }
        val states = scenario.viewModel().recordStates()
        scenario.onActivity { scenario.viewModel().selectFolder(inbox) }
        // Passes once a SYNCING state was seen, the bar is CONNECTED and the server's list has
        // replaced the cache, so UID 9999 is gone.
        compose.waitForState(scenario) { s ->
            states.any { it.connectionState == ConnectionState.SYNCING } && s.connectionState == ConnectionState.CONNECTED && s.messages.none { it.uid == 9999L }
        }
        // The cached row must appear in some recorded state before the server list arrives.
        val cachedFirst = states.indexOfFirst { s -> s.messages.any { it.subject == "Nur im Cache" } }
        assertTrue(cachedFirst >= 0)
        // From that state on, the first detail text shown is the loading message.
        assertEquals("Lade aktuelle Mails…", states.drop(cachedFirst).first { it.connectionDetail != null }.connectionDetail)
    }

    @Test
    fun offlineKeepsTheCachedListAndReconnectsOnNetworkAndResume() {
        val scenario = compose.launchLoggedIn()
        val before = scenario.state().messages
        // With GreenMail stopped the refresh cannot connect; the 60 s waits leave room for
        // connection timeouts.
        servers.greenMail.stop()
        scenario.onActivity { scenario.viewModel().refresh() }
        compose.waitForState(scenario, 60_000) { it.connectionState == ConnectionState.OFFLINE && !it.isRefreshing }
        compose.waitForText("Offline", substring = true)
        // Offline, the list stays equal to the one shown before.
        assertEquals(before, scenario.state().messages)

        servers.startMail()
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)!!
        val states = scenario.viewModel().recordStates()
        // Restarting the server alone does not reconnect, so every registered network callback
        // gets onAvailable, as when a network appears.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Reconnected, then the list reloaded (syncing) and connected again.
        compose.waitForState(scenario, 60_000) { s ->
            s.connectionState == ConnectionState.CONNECTED && states.any { it.connectionState == ConnectionState.SYNCING }
        }

        // onNetworkLost switches to OFFLINE at once, which the next line checks without waiting.
        scenario.onActivity { scenario.viewModel().onNetworkLost() }
        assertEquals(ConnectionState.OFFLINE, scenario.state().connectionState)
        // Going through STARTED to RESUMED replays a resume, which must reconnect without any
        // network callback.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForState(scenario, 60_000) { it.connectionState == ConnectionState.CONNECTED }
    }
}
