package de.ixdevo.x.mail

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.ixdevo.x.mail.data.local.ContactEntity
import de.ixdevo.x.mail.model.Contact
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebmailTest {
    private val servers = TestServers()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private fun serverContacts() = servers.provider.contacts[TestServers.ANNA].orEmpty().map { it.getString("email") }

    private fun seedContacts() {
        // One name starts lowercase, so the expected order checks how names are sorted.
        servers.provider.contacts[TestServers.ANNA] = mutableListOf(
            JSONObject().put("id", "c-1").put("name", "Zora Ziegler").put("email", "zora@levitest.example"),
            JSONObject().put("id", "c-2").put("name", "bernd Beispiel").put("email", "bernd@levitest.example"),
        )
    }

    @Test
    fun contactsTabMirrorsTheApiAddsAndKeepsContactsOffline() {
        seedContacts()
        val scenario = compose.launchLoggedIn()
        compose.onNodeWithText("Kontakte").performClick()
        compose.waitForText("Zora Ziegler")
        // "bernd Beispiel" comes before "Zora Ziegler". A plain character comparison would put "Z"
        // (0x5A) before "b" (0x62), so the list ignores case when it sorts.
        assertEquals(listOf("bernd Beispiel", "Zora Ziegler"), scenario.state().contacts.map { it.name })

        compose.onNodeWithContentDescription("Kontakt hinzufügen").performClick()
        compose.onNodeWithText("Name").performTextInput("Carl Clausen")
        // The trailing space must be gone by the time the address reaches the server.
        compose.onNodeWithText("E-Mail").performTextInput("carl@levitest.example ")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForText("Carl Clausen")
        assertTrue("carl@levitest.example" in serverContacts())

        servers.provider.stop()
        scenario.onActivity { scenario.viewModel().addContact("Dora Dahl", "dora@levitest.example") }
        compose.waitForText("Dora Dahl")
        compose.onNodeWithContentDescription("Kontakte neu laden").performClick()
        // After the reload, the contact added offline, the one added online and a seeded one are
        // all still present.
        compose.waitForState(scenario) { s -> s.contacts.map { it.email }.containsAll(listOf("dora@levitest.example", "carl@levitest.example", "zora@levitest.example")) }
        // Checks the database directly, so the offline contact is shown to be stored and not only
        // held in memory.
        val stored = runBlocking { database().contactDao().list(TestServers.ANNA) }.map { it.email }
        assertTrue(stored.toString(), "dora@levitest.example" in stored)
    }

    @Test
    fun sendingAddsUnknownRecipientsAsContacts() {
        val scenario = compose.launchLoggedIn()
        scenario.onActivity {
            val vm = scenario.viewModel()
            vm.startCompose()
            // Neither recipient is a contact yet, since this test seeds none.
            vm.updateCompose(vm.uiState.value.compose!!.copy(to = "neu@levitest.example, ${TestServers.BEN}", subject = "Hallo"))
            vm.sendCompose()
        }
        compose.waitForState(scenario) { s -> s.contacts.map { it.email }.containsAll(listOf("neu@levitest.example", TestServers.BEN)) }
        assertTrue(serverContacts().containsAll(listOf("neu@levitest.example", TestServers.BEN)))
    }

    @Test
    fun typingInToOffersContactsAndPickingFillsAnAddress() {
        seedContacts()
        val scenario = compose.launchLoggedIn()
        // Waits until the two seeded contacts have loaded, so the eight added below join them
        // instead of being overwritten by a later load.
        compose.waitForState(scenario) { it.contacts.size == 2 }
        // Every match comes back, sorted by name, even past eight.
        runBlocking { database().contactDao().upsertAll((1..8).map { ContactEntity("m-$it", TestServers.ANNA, "Mia $it", "mia$it@levitest.example") }) }
        // Two seeded contacts plus eight Mia entries all contain "levitest", giving 10 results,
        // and their order must equal plain sorted().
        val all = runBlocking { scenario.viewModel().suggestContacts("levitest") }.map { it.name }
        assertEquals(10, all.size)
        assertEquals(all.sorted(), all)
        compose.onNodeWithContentDescription("Verfassen").performClick()
        compose.onNodeWithText("An").performTextInput("b")
        compose.waitForText("Neue Nachricht")
        // With only "b" typed no suggestion appears; after "be" the matching contact is offered.
        assertTrue(!compose.hasText("bernd Beispiel <bernd@levitest.example>"))
        // The To field is found by its current text "b".
        compose.onNodeWithText("b").performTextInput("e")
        compose.waitForText("bernd Beispiel <bernd@levitest.example>")
        compose.onNodeWithText("bernd Beispiel <bernd@levitest.example>").performClick()
        // Picking the suggestion puts the contact's display form into the To field.
        compose.waitForState(scenario) { it.compose!!.to == Contact("c-2", "bernd Beispiel", "bernd@levitest.example").displayName }
    }

    @Test
    fun aiHelpPreviewAppliesOrDiscardsAndNeedsText() {
        val scenario = compose.launchLoggedIn()
        val vm = scenario.viewModel()
        scenario.onActivity { vm.startCompose() }
        // Without a stored signature, the profile's signature from the API starts the body.
        assertEquals("\n\n--\nAnna Beispiel", scenario.state().compose!!.body)
        scenario.onActivity { vm.updateCompose(vm.uiState.value.compose!!.copy(body = "")) }
        compose.onNodeWithText("Rechtschreibung").performScrollTo().performClick()
        // An empty body yields the hint instead of a preview.
        compose.waitForText("Bitte zuerst Text eingeben")

        scenario.onActivity { vm.updateCompose(vm.uiState.value.compose!!.copy(body = "hallo  welt ,wie gehts")) }
        compose.onNodeWithText("Rechtschreibung").performScrollTo().performClick()
        compose.waitForText("KI-Vorschlag: Rechtschreibung")
        // Traced example: the double space collapses, the space before the comma goes, the first
        // letter is capitalised and a full stop is added.
        compose.waitForText("Hallo welt,wie gehts.")
        compose.onNodeWithText("Uebernehmen").performClick()
        // Applying replaces the body with the suggestion and clears the preview.
        compose.waitForState(scenario) { it.compose!!.body == "Hallo welt,wie gehts." && it.aiPreview == null }

        scenario.onActivity { vm.updateCompose(vm.uiState.value.compose!!.copy(body = "Erster Satz. Zweiter Satz.")) }
        compose.onNodeWithText("Kürzer").performScrollTo().performClick()
        compose.waitForText("KI-Vorschlag: Kürzer")
        compose.onNodeWithText("Verwerfen").performClick()
        // Discarding clears the preview and leaves the body as it was.
        compose.waitForState(scenario) { it.compose!!.body == "Erster Satz. Zweiter Satz." && it.aiPreview == null }
    }

    @Test
    fun registrationChecksLocallyAndShowsTheServersAnswer() {
        val scenario = launchApp()
        compose.passOnboarding()
        compose.onNodeWithText("Neue Adresse registrieren").performClick()
        compose.waitForText("Vorname")
        compose.onNodeWithText("Vorname").performTextInput("Max")
        compose.onNodeWithText("Nachname").performTextInput("Muster")
        compose.onNodeWithText("Alias").performTextInput("Max.Muster")
        compose.onNodeWithText("Alternative E-Mail").performTextInput("max@example.org")
        compose.onNodeWithText("Passwort").performTextInput("kurz")
        compose.onNodeWithText("Passwort wiederholen").performTextInput("kurz")
        val submit = compose.onNodeWithText("Bestätigungslink senden")
        submit.performScrollTo().performClick()
        // The first submit is refused until the consent switch is on.
        compose.waitForText("Bitte bestätige den Zugriff auf deine alternative E-Mail-Adresse")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        submit.performScrollTo().performClick()
        // "kurz" has 4 characters, below the minimum of 10.
        compose.waitForText("Passwort mindestens 10 Zeichen")
        // The password becomes "kurz-und-lang" with 13 characters, but the repeat is still "kurz",
        // so the next error is the mismatch.
        compose.onNodeWithText("Passwort").performTextInput("-und-lang")
        submit.performScrollTo().performClick()
        compose.waitForText("Passwörter stimmen nicht überein")
        compose.onNodeWithText("Passwort wiederholen").performTextInput("-und-lang")
        submit.performScrollTo().performClick()
        compose.waitForText("Bestätigungslink an max@example.org gesendet")
        assertEquals("max.muster", servers.provider.registrations.single().getString("alias"))

        servers.provider.users["max.muster@postbox.example"] = "x"
        submit.performScrollTo().performClick()
        compose.waitForState(scenario) { it.error == "Alias bereits vergeben" }
    }
}
