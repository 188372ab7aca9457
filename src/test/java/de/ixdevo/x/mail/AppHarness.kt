package de.ixdevo.x.mail

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import de.ixdevo.x.mail.ui.MailUiState
import de.ixdevo.x.mail.ui.MailViewModel
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Launching MainActivity and waiting on what it shows or holds. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits with the main looper's clock moving on, so the app's delays (splash) run out. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 20_000, check: () -> Boolean) =
    waitUntil(timeoutMs) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        check()
    }

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitFor(timeoutMs) { hasText(text, substring) }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ActivityScenario<MainActivity>.viewModel(): MailViewModel {
    var vm: MailViewModel? = null
    onActivity { vm = ViewModelProvider(it)[MailViewModel::class.java] }
    return vm!!
}

fun ActivityScenario<MainActivity>.state(): MailUiState = viewModel().uiState.value

fun ComposeTestRule.waitForState(scenario: ActivityScenario<MainActivity>, timeoutMs: Long = 30_000, check: (MailUiState) -> Boolean) =
    waitFor(timeoutMs) { check(scenario.state()) }
