/*
 * Drives the app from a cold start through its first-run screens under Robolectric. TestServers is
 * created with withServers = false and chained outside the Compose rule, since neither test needs
 * a working login. Each test launches the app itself through the empty Compose rule and then
 * clicks controls by their visible German labels.
 */
package de.ixdevo.x.mail

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestServers(withServers = false)).around(compose)

    @Test
    fun firstLaunchShowsSplashThenOnboardingThenLoginAndRelaunchGoesToLogin() {
        // The first scenario is kept so it can be closed before the relaunch, which must go
        // straight to login without the onboarding pages.
        val first = launchApp()
        assertTrue(compose.hasText("Sichere Post"))
        compose.waitForText("Alle Ordner")
        compose.onNodeWithText("Weiter").performClick()
        compose.waitForText("Schnellaktionen")
        compose.onNodeWithText("Weiter").performClick()
        compose.waitForText("KI-Hilfe")
        compose.onNodeWithText("Los geht's").performClick()
        compose.waitForText("Anmelden")
        first.close()

        launchApp()
        compose.waitForText("Anmelden")
        assertTrue(!compose.hasText("Alle Ordner"))
    }

    @Test
    fun loginWithEmptyFieldsShowsError() {
        launchApp()
        compose.passOnboarding()
        compose.onNodeWithText("Anmelden").performClick()
        compose.waitForText("E-Mail und Passwort erforderlich")
    }
}
