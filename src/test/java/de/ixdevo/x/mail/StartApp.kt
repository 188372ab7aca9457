package de.ixdevo.x.mail

import android.graphics.Bitmap
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.ixdevo.x.mail.data.SecureCredentialStore
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric launches MainActivity with LeviMailApp, the servers and
 * stand-ins from TestServers running, and writes what the screen shows to target/screens/:
 * the login screen, then, logged in as the test account, the inbox, a message, a new message and
 * the settings, and at the next start the biometric unlock.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestServers()).around(compose)

    @Test
    fun start() {
        val scenario = launchApp()
        compose.passOnboarding()
        show(scenario, "login")
        compose.typeLogin(TestServers.ANNA, TestServers.ANNA_PASSWORD)
        compose.waitForState(scenario) { it.isLoggedIn && it.messages.isNotEmpty() && !it.isLoading }
        show(scenario, "inbox")
        compose.onNodeWithText("Rechnung März").performClick()
        compose.waitForText("Von: Carl Clausen <carl@levitest.example>")
        show(scenario, "message")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithContentDescription("Verfassen").performClick()
        compose.waitForText("Neue Nachricht")
        show(scenario, "compose")
        compose.onNodeWithContentDescription("Schliessen").performClick()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForText("Abmelden")
        show(scenario, "settings")
        scenario.close()

        // With biometric unlock on, the next start asks for it first.
        val context = ApplicationProvider.getApplicationContext<Context>()
        SecureCredentialStore(context).setBiometricEnabled(true)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val unlock = launchApp()
        compose.waitForText("Entsperren")
        show(unlock, "unlock")
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { scenario.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name screen: ${file.absolutePath}")
        println(compose.onAllNodes(isRoot()).onFirst().printToString(40))
    }
}
