/*
 * Covers login and session handling against TestServers: autodiscovery and folder listing after a
 * successful login, stored credentials that restore a session or are cleared on logout, validation
 * and server errors, and biometric unlock. Tests read the view model's state and
 * SecureCredentialStore directly to check what was or was not persisted. The autoconfig test
 * instead calls AutoconfigService with an OkHttp client that fails on any request.
 */
package de.ixdevo.x.mail

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import de.ixdevo.x.mail.data.AutoconfigService
import de.ixdevo.x.mail.data.SecureCredentialStore
import de.ixdevo.x.mail.model.MailSecurity
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import android.hardware.biometrics.BiometricManager

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun loginDiscoversConfigListsFoldersGroupsInboxStoresLoginAndSchedulesWork() {
        val scenario = compose.launchLoggedIn()
        val state = scenario.state()
        assertEquals(TestServers.ANNA, state.email)
        assertEquals(listOf("INBOX", "Sent", "Drafts", "Archive", "Trash"), state.folders.map { it.fullName })
        // Three messages of one conversation show once, newest first.
        val thread = state.messages.first { it.subject.startsWith("AW: Angebot") }
        // The list entry carries the thread size in parentheses after the subject.
        assertEquals("AW: Angebot (3)", thread.subject)
        // Three list entries remain after grouping, and the thread counts as one of them.
        assertEquals(3, state.messages.size)
        compose.waitForText("AW: Angebot (3)")
        assertEquals(TestServers.ANNA, SecureCredentialStore(context).email)
        // Exactly one WorkInfo under this unique name means that login enqueued the sync work
        // once.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("levi-mail-sync").get()
        assertEquals(1, work.size)
    }

    @Test
    fun postboxAddressesTakeTheFixedConfigWithoutNetwork() = runBlocking {
        // The interceptor throws on any request, so a successful discover() shows that the
        // settings came without a network lookup.
        val noNetwork = OkHttpClient.Builder().addInterceptor { error("no network call expected") }.build()
        // Both the full-domain form and the bare-host form must map to the same IMAP and SMTP
        // settings.
        for (address in listOf("max@postbox.example", "max@postbox")) {
            val config = AutoconfigService(noNetwork).discover(address)
            assertEquals("mail.postbox.example", config.imapHost)
            assertEquals(993, config.imapPort)
            assertEquals(MailSecurity.SSL, config.imapSecurity)
            assertEquals(587, config.smtpPort)
            assertEquals(MailSecurity.STARTTLS, config.smtpSecurity)
        }
    }

    @Test
    fun storedLoginRestoresSessionAndLogoutClearsOnlyTheLogin() {
        // Logs in once and closes, leaving a stored login for the relaunch; the signature is set
        // in between to check that logout keeps it.
        compose.launchLoggedIn().close()
        SecureCredentialStore(context).setSignature("Gruss Anna")

        val scenario = launchApp()
        // No login is typed here, so reaching a logged-in state with messages shows that the
        // stored login was restored.
        compose.waitForState(scenario) { it.isLoggedIn && it.messages.isNotEmpty() }
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Abmelden")
        compose.onNodeWithText("Abmelden").performScrollTo().performClick()
        compose.waitForText("Anmelden")
        val store = SecureCredentialStore(context)
        assertNull(store.email)
        assertFalse(store.hasCredentials())
        // Logout removes the email and the credentials but keeps other settings such as the
        // signature.
        assertEquals("Gruss Anna", store.signature())
        assertFalse(scenario.state().isLoggedIn)
    }

    @Test
    fun loginErrorsShowAndLeaveNoState() {
        val scenario = launchApp()
        compose.passOnboarding()
        val vm = scenario.viewModel()
        // Clears the last error before each try, or waitForState would match the previous error at
        // once and return it.
        fun attempt(email: String, password: String): String {
            vm.clearError()
            vm.login(email, password)
            compose.waitForState(scenario) { it.error != null && !it.isLoading }
            return scenario.state().error!!
        }
        // A blank email fails the required-fields check before the address format is looked at.
        assertEquals("E-Mail und Passwort erforderlich", attempt(" ", "x"))
        assertEquals("Ungültige E-Mail-Adresse", attempt("anna", "x"))
        // Counts the IMAP connection lines logged under the XMail tag, which Robolectric's
        // ShadowLog captures.
        fun connects() = ShadowLog.getLogsForTag("XMail").count { it.msg.startsWith("IMAP-Verbindung zu") }
        val connectsBefore = connects()
        assertEquals("Anmeldung fehlgeschlagen: E-Mail oder Passwort ist falsch", attempt(TestServers.BEN, "falsch"))
        // A refused login is not retried.
        assertEquals(connectsBefore + 1, connects())
        // An unknown domain fails at autoconfiguration, and the message names that domain.
        val unknown = attempt("x@nowhere.example", "x")
        assertTrue(unknown, unknown.startsWith("Anmeldung fehlgeschlagen: Autokonfiguration für nowhere.example"))
        compose.waitForText(unknown)
        assertFalse(scenario.state().isLoggedIn)
        // After all the failed attempts, nothing is stored and no folders are loaded.
        assertFalse(SecureCredentialStore(context).hasCredentials())
        assertTrue(scenario.state().folders.isEmpty())
    }

    @Test
    fun biometricUnlockLogsInAndPasswordPathLeadsToLogin() {
        // Sets up a returning user with a stored login, onboarding already seen and biometrics
        // enabled, so launch opens the unlock screen.
        SecureCredentialStore(context).apply {
            save(TestServers.ANNA, TestServers.ANNA_PASSWORD)
            setOnboardingSeen()
            setBiometricEnabled(true)
        }
        // Makes the shadowed BiometricManager report that authentication is possible.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val first = launchApp()
        compose.waitForText("Entsperren")
        // The password path leaves the unlock screen for the login form without logging in.
        compose.onNodeWithText("Mit Passwort anmelden").performClick()
        compose.waitForText("Anmelden")
        assertFalse(first.state().isLoggedIn)
        first.close()

        val scenario = launchApp()
        compose.waitForText("Entsperren")
        compose.onNodeWithText("Entsperren").performClick()
        // The prompt appears only after the click is handled, so the test waits for the shadow to
        // hold a session before completing it successfully.
        compose.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForState(scenario) { it.isLoggedIn && it.messages.isNotEmpty() }
    }
}
