package de.ixdevo.x.mail

import android.graphics.Bitmap
import android.graphics.Canvas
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
 * the login screen, then, logged in as the test account, the inbox.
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
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $name screen: ${file.absolutePath}")
        println(compose.onAllNodes(isRoot()).onFirst().printToString(40))
    }
}
