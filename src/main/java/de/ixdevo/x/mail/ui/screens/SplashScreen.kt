package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted

/** Startbild, solange die gespeicherten Einstellungen gelesen werden. */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize().background(LeviBackground),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Email, contentDescription = null, tint = LeviGreen, modifier = Modifier.height(72.dp))
        Spacer(Modifier.height(16.dp))
        Text("Levi-Mail", color = LeviGreen, style = MaterialTheme.typography.headlineMedium)
        Text("Sichere Post", color = LeviMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
