/*
 * Shows a three-page swipeable introduction, with one button below the pager that moves to the
 * next page or, on the last page, hands control back through a callback. The pager state drives
 * both the button label and the page counter, so swiping and tapping stay in step. Page content
 * comes from a fixed list that is rebuilt on each recomposition.
 */
package de.ixdevo.x.mail.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.ixdevo.x.mail.ui.theme.LeviBackground
import de.ixdevo.x.mail.ui.theme.LeviGreen
import de.ixdevo.x.mail.ui.theme.LeviMuted
import de.ixdevo.x.mail.ui.theme.LeviText
import kotlinx.coroutines.launch

/**
 * The caller supplies onDone. It is invoked only when the button is pressed while the last page is
 * showing, never by swiping.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val pages = listOf(
        OnboardPage(Icons.Filled.Folder, "Alle Ordner", "IMAP-Ordner mit Unterordnern, Archiv, Papierkorb und Spam — alles an einem Ort."),
        OnboardPage(Icons.Filled.Swipe, "Schnellaktionen", "Wischen zum Archivieren, Löschen oder Gelesen markieren. Multi-Select für Batch-Aktionen."),
        OnboardPage(Icons.Filled.AutoAwesome, "KI-Hilfe", "Rechtschreibung, Tonfall und Länge beim Verfassen — powered by Nordlicht KI.")
    )
    // The page count is read from the list through a lambda, so with three pages the valid indices
    // are 0..2.
    val pager = rememberPagerState { pages.size }
    // The scope is tied to this composable, so a pending page animation is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LeviBackground)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // weight(1f) lets the pager take all the height left after the button and counter, which
        // keeps those two pinned to the bottom.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { idx ->
            val p = pages[idx]
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The icon is decorative, so contentDescription is null and the title carries the
                // meaning.
                Icon(
                    p.icon,
                    contentDescription = null,
                    tint = LeviGreen,
                    modifier = Modifier.height(64.dp)
                )
                Spacer(Modifier.height(24.dp))
                Text(p.title, color = LeviText, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(12.dp))
                Text(
                    p.text, color = LeviMuted,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
        Button(
            onClick = {
                if (pager.currentPage < pages.lastIndex) {
                    // animateScrollToPage suspends, so it must run in a coroutine rather than
                    // directly in the click handler. This branch runs on pages 0 and 1, where
                    // currentPage is below lastIndex 2.
                    scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                } else {
                    // Reached only on page 2, the last index.
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LeviGreen, contentColor = LeviBackground)
        ) { Text(if (pager.currentPage < pages.lastIndex) "Weiter" else "Los geht's") }
        Spacer(Modifier.height(8.dp))
        // currentPage is zero-based, hence +1: on the first page this reads "1 / 3".
        Text(
            "${pager.currentPage + 1} / ${pages.size}",
            color = LeviMuted,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
