package de.ixdevo.x.mail

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.ixdevo.x.mail.ui.MailUiState
import de.ixdevo.x.mail.ui.MailViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.ixdevo.x.mail.data.local.AppDatabase
import de.ixdevo.x.mail.data.local.openAppDatabase
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Launching MainActivity and waiting on what it shows or holds. */
fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { openScenarios += it }

/** Scenarios of the running test; TestServers closes them, so no activity outlives its test. */
val openScenarios = mutableListOf<ActivityScenario<MainActivity>>()

/** Waits with the main looper's clock moving on, so the app's delays (splash) run out. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 20_000, check: () -> Boolean) =
    waitUntil(timeoutMs) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        check()
    }

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    try {
        waitFor(timeoutMs) { hasText(text, substring) }
    } catch (e: Throwable) {
        // What the screen held instead, for the test report.
        println(onAllNodes(isRoot(), useUnmergedTree = true).onFirst().printToString(60))
        throw e
    }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ActivityScenario<MainActivity>.viewModel(): MailViewModel {
    var vm: MailViewModel? = null
    onActivity { vm = ViewModelProvider(it)[MailViewModel::class.java] }
    return vm!!
}

/** What the activity's window shows, drawn into a bitmap (needs GraphicsMode NATIVE). */
fun ActivityScenario<MainActivity>.drawScreen(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity {
        val view = it.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

fun ActivityScenario<MainActivity>.state(): MailUiState = viewModel().uiState.value

fun ComposeTestRule.waitForState(scenario: ActivityScenario<MainActivity>, timeoutMs: Long = 30_000, check: (MailUiState) -> Boolean) =
    waitFor(timeoutMs) { check(scenario.state()) }

fun ComposeTestRule.passOnboarding() {
    waitForText("Alle Ordner")
    onNodeWithText("Weiter").performClick()
    waitForText("Schnellaktionen")
    onNodeWithText("Weiter").performClick()
    waitForText("KI-Hilfe")
    onNodeWithText("Los geht's").performClick()
    waitForText("Anmelden")
}

fun ComposeTestRule.typeLogin(email: String, password: String) {
    onNodeWithText("E-Mail").performTextInput(email)
    onNodeWithText("Passwort").performTextInput(password)
    onNodeWithText("Anmelden").performClick()
}

/** First launch through onboarding and the login form; returns once the inbox is loaded. */
fun ComposeTestRule.launchLoggedIn(email: String = TestServers.ANNA, password: String = TestServers.ANNA_PASSWORD): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    passOnboarding()
    typeLogin(email, password)
    waitForState(scenario) { it.isLoggedIn && it.messages.isNotEmpty() && !it.isLoading }
    return scenario
}

/** Every state the view model passes through from now on (collected on the main thread). */
fun MailViewModel.recordStates(): List<MailUiState> {
    val states = java.util.Collections.synchronizedList(mutableListOf<MailUiState>())
    viewModelScope.launch(Dispatchers.Unconfined) { uiState.collect { states += it } }
    return states
}

/** The app's Room database, opened beside the app's own instance. */
fun database(): AppDatabase =
    openAppDatabase(ApplicationProvider.getApplicationContext())
