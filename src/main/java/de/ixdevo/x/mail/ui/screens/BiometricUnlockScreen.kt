/*
 * Shows a full-screen unlock prompt with a fingerprint icon, a heading, a short hint and two
 * actions, centred on a three-stop gradient. It does no authentication itself. The main button
 * hands control to onUnlock and the text button to onUsePassword, so the caller decides what each
 * path does.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted

/**
 * Stateless: it holds no state and starts no biometric prompt, so the caller must run the actual
 * check inside onUnlock.
 */
@Composable
fun BiometricUnlockScreen(
    onUnlock: () -> Unit,
    onUsePassword: () -> Unit,
) {
    // Children are centred both ways, and the padding is applied after the background, so the
    // gradient fills the screen edge to edge while the content stays 24dp inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF060A0F), Color(0xFF0D1A14), Color(0xFF0B1220))
                )
            )
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it. Only its height is fixed, at 72dp.
        Icon(
            imageVector = Icons.Default.Fingerprint,
            contentDescription = null,
            modifier = Modifier.height(72.dp),
            tint = LeviGreen,
        )
        Spacer(Modifier.height(16.dp))
        Text("Levi-Mail entsperren", style = MaterialTheme.typography.headlineMedium, color = LeviGreen)
        Spacer(Modifier.height(8.dp))
        Text(
            "Mit Fingerabdruck anmelden",
            style = MaterialTheme.typography.bodyMedium,
            color = LeviMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // fillMaxWidth stretches the button to the column's width, which is the screen minus 24dp
        // on each side.
        Button(
            onClick = onUnlock,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LeviGreen,
                contentColor = LeviBackground,
            ),
        ) {
            Text("Entsperren")
        }
        // The fallback action keeps the default TextButton colours, unlike the themed main button
        // above it.
        TextButton(onClick = onUsePassword) {
            Text("Mit Passwort anmelden")
        }
    }
}
