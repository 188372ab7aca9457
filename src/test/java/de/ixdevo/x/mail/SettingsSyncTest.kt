/*
 * Robolectric tests that drive the logged-in app through its Compose screens, then check the
 * outcome where it really lands: the GreenMail mailboxes, the stored settings, the WorkManager
 * queue and the shadowed NotificationManager. The TestServers rule is the outer rule, so servers,
 * preferences and the mail database are fresh before any activity launches, and they are torn down
 * only after the compose rule has finished. The worker and notification tests skip the UI. They
 * call MailSyncWorker and MailNotifications directly and read back every posted notification as
 * its channel and title.
 */
package de.ixdevo.x.mail

import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ApplicationProvider
import de.ixdevo.x.mail.ui.screens.CreateFolderConfirm
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailFolder
import de.ixdevo.x.mail.model.MailMessageSummary
import de.ixdevo.x.mail.ui.theme.LeviSurface
import de.ixdevo.x.mail.work.MailNotifications
import de.ixdevo.x.mail.work.MailSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The Robolectric shadow keeps every notification posted since the last cancelAll(), so tests
     * can count and inspect them.
     */
    private val notifications get() = shadowOf(manager)
    /**
     * Reads the mailbox names for the test account straight from GreenMail with the pattern "*",
     * so assertions see what the app did on the server rather than what the UI shows.
     */
    private fun serverFolders() = servers.greenMail.managers.imapHostManager
        .listMailboxes(servers.greenMail.managers.userManager.getUser(TestServers.ANNA), "*").map { it.name }

    @Test
    fun foldersTabCreatesRenamesAndDeletesOnTheServer() {
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithText("Ordner").performClick()
        // A blank name keeps the dialog open and creates nothing.
        val show = mutableStateOf(true)
        // Calls the confirm handler directly with a name of two spaces; the create callback fails
        // the test if it is reached, and the dialog flag must stay true.
        CreateFolderConfirm({ error("no folder for a blank name") }, mutableStateOf("  "), show).invoke()
        assertTrue(show.value)
        compose.onNodeWithContentDescription("Neuer Ordner").performClick()
        compose.onNodeWithText("Name").performTextInput("Projekte")
        compose.onNodeWithText("Anlegen").performClick()
        // Waits on the server first, then on the list, because the UI only shows the folder after
        // it reloads from IMAP.
        compose.waitFor { "Projekte" in serverFolders() }
        compose.waitForText("Projekte")

        compose.onNodeWithContentDescription("Umbenennen Projekte").performClick()
        compose.onNodeWithText("Neuer Name").performTextReplacement("Kunden")
        compose.onNodeWithText("Umbenennen").performClick()
        // Both names are checked, because a rename that copied the folder without removing the old
        // one would also contain "Kunden".
        compose.waitFor { "Kunden" in serverFolders() && "Projekte" !in serverFolders() }
        compose.waitForText("Kunden")

        compose.onNodeWithContentDescription("Löschen Kunden").performClick()
        compose.waitFor { "Kunden" !in serverFolders() }

        // "Archive" is one of the mailboxes TestServers seeds, so creating it again must surface
        // the duplicate error in the state.
        scenario.onActivity { scenario.viewModel().createFolder("Archive") }
        compose.waitForState(scenario) { it.error?.contains("Ordner existiert bereits") == true }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsScreenIsDrawnInTheAppsDarkTheme() {
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Biometrische Sperre")
        compose.waitForIdle()
        val row = compose.onNodeWithText("Biometrische Sperre").fetchSemanticsNode().boundsInWindow
        // The row's own background, left of its icon: the theme's surface, not a light one.
        val pixel = scenario.drawScreen().getPixel(row.left.toInt() + 4, row.center.y.toInt())
        // Compared as hex strings so that a failure prints both ARGB values readably.
        assertEquals(Integer.toHexString(LeviSurface.toArgb()), Integer.toHexString(pixel))
    }

    @Test
    fun settingsAreStoredNormalisedAndShownAgainAfterRelaunch() {
        val first = compose.launchLoggedIn()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Abmelden")
        val switches = compose.onAllNodes(isToggleable())
        // Each of the first eight switches is clicked once, flipping it; the list checked after
        // relaunch shows six ending off and two ending on.
        for (i in 0 until 8) switches[i].performScrollTo().performClick()
        compose.onNodeWithText("VIP-Kontakte").performScrollTo().performTextInput("Vip@X.de; b@y.de, vip@x.de, kaputt")
        // "23:30:15" comes back as "23:30", and "6:5" stays "6:5" in the state but is stored as
        // "06:05".
        compose.onNodeWithText("22:00").performScrollTo().performTextReplacement("23:30:15")
        compose.onNodeWithText("07:00").performScrollTo().performTextReplacement("6:5")
        compose.onNodeWithText("30 min").performScrollTo().performClick()
        compose.onAllNodesWithText("Signatur")[1].performScrollTo().performTextInput("Viele Grüße, Anna")
        compose.waitForText("Alle 30 Minuten")
        // single() fails unless exactly one unfinished entry is under the unique name, so changing
        // the interval must replace the periodic work, not add to it.
        val interval = WorkManager.getInstance(context).getWorkInfosForUniqueWork("levi-mail-sync").get().single { !it.state.isFinished }
        // 30 minutes is 30 × 60,000 = 1,800,000 ms.
        assertEquals(30 * 60_000L, interval.periodicityInfo!!.repeatIntervalMillis)
        // Closing the first activity makes the next launch a fresh start that has to read
        // everything back from storage.
        first.close()

        val store = SecureCredentialStore(context)
        store.setBiometricEnabled(false) // keep the automatic login for the relaunch
        val scenario = launchApp()
        compose.waitForState(scenario) { it.isLoggedIn }
        val s = scenario.state()
        assertEquals(listOf(false, false, false, false, false, false, true, true),
            listOf(s.darkThemeEnabled, s.biometricEnabled, s.notificationsEnabled, s.notificationVibrationEnabled, s.notificationPopupsEnabled, s.smartDigestEnabled, s.importantOnlyEnabled, s.quietHoursEnabled))
        assertEquals("Vip@X.de, b@y.de", s.vipContacts)
        assertEquals(setOf("vip@x.de", "b@y.de"), store.vipContacts())
        assertEquals("23:30" to "6:5", s.quietHoursStart to s.quietHoursEnd)
        assertEquals("06:05", store.quietHoursEnd())
        assertEquals(30, s.syncIntervalMinutes)
        assertEquals("Viele Grüße, Anna", s.signature)
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Alle 30 Minuten")
        compose.waitForText("Letzter Sync")
        compose.waitForText("Ausstehende Sends")
    }

    @Test
    fun appStartCreatesTheNotificationChannels() {
        // No activity is launched here, so all six channels must already exist once the
        // application itself has started.
        val ids = context.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }.toSet()
        assertEquals(setOf("mail_important", "mail_important_quiet", "mail", "mail_silent", "system", "reminder"), ids)
    }

    @Test
    fun syncWorkerNotifiesOnlyNewUnseenMailAndReportsRepeatedFailuresOnce() {
        // Saving the credentials lets the worker log in without any UI.
        val store = SecureCredentialStore(context).apply { save(TestServers.ANNA, TestServers.ANNA_PASSWORD) }
        // A new worker is built for each run and doWork is awaited with runBlocking, so each sync
        // finishes before the next assertion.
        fun sync() = runBlocking { TestListenableWorkerBuilder<MailSyncWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), sync())
        // Five mails are seeded and one, the newsletter, is already seen, so four unseen mails
        // give the title "4 neue Mails".
        assertEquals("4 neue Mails", notifications.allNotifications.single().extras.getString("android.title"))
        manager.cancelAll()
        // A second sync with nothing new must post nothing, so mails already reported are
        // remembered.
        sync()
        assertTrue(notifications.allNotifications.isEmpty())
        // A mail appended as seen does not count as new.
        servers.append(TestServers.ANNA, "INBOX", "Schon gelesen", "Ben <${TestServers.BEN}>", "x", 0, seen = true)
        sync()
        assertTrue(notifications.allNotifications.isEmpty())
        servers.append(TestServers.ANNA, "INBOX", "Ganz neu", "Ben <${TestServers.BEN}>", "x", 0)
        sync()
        assertEquals("Ganz neu", notifications.allNotifications.single().extras.getString("android.text"))
        manager.cancelAll()

        // With GreenMail stopped every sync fails; the stored times below set how long the failure
        // has lasted.
        servers.greenMail.stop()
        val now = System.currentTimeMillis()
        store.setLastSyncTimeMs(now - 20 * 60_000)
        // Last success 20 minutes ago, but the first failure is only being recorded now, so the
        // worker asks for a retry and stays silent.
        assertEquals(ListenableWorker.Result.retry(), sync())
        assertTrue(notifications.allNotifications.isEmpty()) // one failure is not enough
        // Moving the first failure 11 minutes back makes the next failure long enough to report.
        store.setFirstSyncFailureMs(now - 11 * 60_000)
        sync()
        assertEquals("Synchronisierung", notifications.allNotifications.single().extras.getString("android.title"))
        // A further failure must not add a second notification; the count stays at one.
        sync()
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun newMailNotificationRulesFollowTheSettings() {
        val store = SecureCredentialStore(context)
        val inbox = MailFolder("INBOX", "INBOX", "Posteingang")
        fun mail(uid: Long, from: String, subject: String) =
            MailMessageSummary(uid, "INBOX", subject, from, TestServers.ANNA, 0, "", false, false, importance = ImportanceLevel.NONE)
        val normal = mail(1, "Ben <ben@x.de>", "Hallo")
        val keyword = mail(2, "Ben <ben@x.de>", "Ihre Rechnung")
        val vip = mail(3, "Chefin <chef@x.de>", "Kurz")
        // Today at 23:00; noon is 11 hours earlier, 12:00 the same day.
        val night = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 0) }.timeInMillis
        val noon = night - 11 * 3_600_000L
        // Cancels everything first, so each call returns only the channel and title pairs posted
        // for the given mails at the given time.
        fun posted(vararg m: MailMessageSummary, at: Long = noon): List<Pair<String, String?>> {
            manager.cancelAll()
            MailNotifications.showNewMail(context, TestServers.ANNA, inbox, m.toList(), m.size, at)
            return notifications.allNotifications.map { it.channelId to it.extras.getString("android.title") }
        }
        store.setVipContacts("chef@x.de")
        store.setSmartDigestEnabled(false)
        // With the digest off, each mail gets its own notification: the plain one on "mail" and
        // the one with "Rechnung" in its subject on "mail_important". Sorting removes any
        // dependence on posting order.
        assertEquals(listOf("mail" to "Ben <ben@x.de>", "mail_important" to "Ben <ben@x.de>"), posted(normal, keyword).sortedBy { it.first })
        store.setSmartDigestEnabled(true)
        // With the digest on, the same two mails collapse into one summary, which goes on the
        // important channel because one of them is important.
        assertEquals(listOf("mail_important" to "2 neue Mails"), posted(normal, keyword))
        store.setQuietHoursEnabled(true)
        // Quiet hours on: a normal mail at 23:00 moves to the silent channel, while the VIP sender
        // below still uses the important one.
        assertEquals(listOf("mail_silent" to "Ben <ben@x.de>"), posted(normal, at = night))
        assertEquals(listOf("mail_important" to "Chefin <chef@x.de>"), posted(vip, at = night))
        store.setNotificationVibrationEnabled(false)
        // Turning vibration off moves important mail to its quiet variant.
        assertEquals("mail_important_quiet", posted(vip).single().first)
        store.setNotificationPopupsEnabled(false)
        // Turning popups off sends even the VIP mail to the plain "mail" channel.
        assertEquals("mail", posted(vip).single().first)
        store.setImportantOnlyEnabled(true)
        // Important-only drops the normal mail and keeps only the VIP one.
        assertEquals(listOf("Chefin <chef@x.de>"), posted(normal, vip).map { it.second })
        store.setNotificationsEnabled(false)
        assertTrue(posted(vip).isEmpty())
        // The 22:00–07:00 window wraps past midnight, and 12:00 lies outside it.
        assertFalse(MailNotifications.inQuietHours("22:00", "07:00", noon))
    }
}
