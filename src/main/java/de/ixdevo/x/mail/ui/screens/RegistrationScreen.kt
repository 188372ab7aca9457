/*
 * Shows a sign-up form for a new mail address: the user fills in names, an alias, an alternative
 * e-mail and a password twice, then requests a confirmation link. The form values live in saveable
 * local state, while loading, server message and server error come from the caller. On submit, a
 * local check runs first, and only a passing form is handed to onSubmit as a MailRegistrationForm.
 * The caller then reports progress back through isLoading, message and error.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.data.MailRegistrationForm
import de.ixdevo.x.mail.ui.theme.leviBackground
import de.ixdevo.x.mail.ui.theme.leviDanger
import de.ixdevo.x.mail.ui.theme.leviGreen
import de.ixdevo.x.mail.ui.theme.leviMuted
import de.ixdevo.x.mail.ui.theme.leviSurface

/**
 * The caller owns the request. It should set isLoading while the form is being processed, then
 * supply message on success or error on failure, because this screen never clears these itself.
 */
@Composable
fun RegistrationScreen(
    isLoading: Boolean,
    message: String?,
    error: String?,
    onSubmit: (MailRegistrationForm) -> Unit,
    onBack: () -> Unit,
) {
    // Each field uses rememberSaveable, so typed values survive recomposition and recreation of
    // the host; they are only reset when this composable leaves the composition.
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var alias by rememberSaveable { mutableStateOf("") }
    var altEmail by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordRepeat by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    // Holds the result of the last local check. It is reassigned only in the submit handler, so a
    // validation message stays visible until the next tap on the submit button, even after the
    // user corrects the field.
    var localError by rememberSaveable { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF060A0F), Color(0xFF0D1A14), Color(0xFF0B1220))))
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(28.dp))
        Text("Neue Nordpost Mailadresse", color = leviGreen, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Erstelle deine @nordpost.example Adresse. Wir senden einen Bestätigungslink an deine alternative E-Mail.",
            color = leviMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
        Column(
            modifier = Modifier.fillMaxWidth().background(leviSurface, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(value = firstName, onValueChange = { firstName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Vorname") }, singleLine = true, colors = registrationFieldColors())
            OutlinedTextField(value = lastName, onValueChange = { lastName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nachname") }, singleLine = true, colors = registrationFieldColors())
            // Alias input is trimmed and lowercased on every change. For example, typing "Max "
            // yields "max", because the trailing space is dropped at once.
            OutlinedTextField(value = alias, onValueChange = { alias = it.trim().lowercase() }, modifier = Modifier.fillMaxWidth(), label = { Text("Alias") }, suffix = { Text("@nordpost.example") }, supportingText = { Text("Wird zu deiner neuen Adresse") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = registrationFieldColors())
            OutlinedTextField(value = altEmail, onValueChange = { altEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Alternative E-Mail") }, placeholder = { Text("name@example.com") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = registrationFieldColors())
            OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Passwort") }, supportingText = { Text("Mindestens 10 Zeichen") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = registrationFieldColors())
            OutlinedTextField(value = passwordRepeat, onValueChange = { passwordRepeat = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Passwort wiederholen") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = registrationFieldColors())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Ticking this box is the first condition the submit handler checks, so an
                // unticked box blocks submission regardless of the passwords.
                Checkbox(checked = accepted, onCheckedChange = { accepted = it }, colors = CheckboxDefaults.colors(checkedColor = leviGreen))
                Text("Ich bestätige, dass ich Zugriff auf die alternative E-Mail-Adresse habe.", color = leviMuted, style = MaterialTheme.typography.bodySmall)
            }
            // A local validation message takes priority over the caller's error; while localError
            // is non-null, a server error passed in is not displayed.
            val shownError = localError ?: error
            if (!shownError.isNullOrBlank()) Text(shownError, color = leviDanger, style = MaterialTheme.typography.bodySmall)
            // The success message is shown alongside any error; neither one hides the other.
            if (!message.isNullOrBlank()) Text(message, color = leviGreen, style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = {
                    localError = when {
                        // Checks run in this order and the first failing one wins. With the box
                        // ticked and password "abcdefghij" against repeat "abcdefghik", the
                        // mismatch message appears even though both are ten characters long; with
                        // "abc" twice, the length message appears.
                        !accepted -> "Bitte bestätige den Zugriff auf deine alternative E-Mail-Adresse"
                        password != passwordRepeat -> "Passwörter stimmen nicht überein"
                        // Only these three checks run here. Names, alias and alternative e-mail
                        // are passed on exactly as entered, and passwordRepeat is included in the
                        // form even though it already equals password at this point.
                        password.length < 10 -> "Passwort mindestens 10 Zeichen"
                        else -> null
                    }
                    if (localError == null) onSubmit(MailRegistrationForm(firstName, lastName, alias, altEmail, password, passwordRepeat))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = leviGreen, contentColor = leviBackground)
            ) {
                // While loading, the spinner replaces the label, and enabled = !isLoading keeps a
                // second tap from calling onSubmit again.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.height(20.dp), color = leviBackground, strokeWidth = 2.dp)
                else Text("Bestätigungslink senden")
            }
            // The back action is also disabled during loading, so the user cannot leave the screen
            // while a submission is in progress.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) { Text("Zurück") }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Shared by all six fields, and by the login form, so they look the same against the dark surface.
 */
@Composable
internal fun registrationFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = leviGreen,
    focusedBorderColor = leviGreen,
    unfocusedBorderColor = leviMuted.copy(alpha = 0.4f),
    focusedLabelColor = leviGreen,
)
