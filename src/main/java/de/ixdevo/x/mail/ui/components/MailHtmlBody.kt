package de.ixdevo.x.mail.ui.components

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Zeigt einen HTML-Mailtext in einer WebView ohne JavaScript. Im dunklen Schema bekommt die Seite
 * dunklen Hintergrund und helle Schrift.
 */
@Composable
fun MailHtmlBody(html: String, darkTheme: Boolean, modifier: Modifier = Modifier) {
    val style = if (darkTheme) {
        "<style>body{background:#0F1115;color:#ECEFF4;}a{color:#7CC4FF;}</style>"
    } else {
        "<style>body{background:#FFFFFF;color:#111111;}</style>"
    }
    AndroidView(
        factory = { context -> WebView(context).apply { settings.javaScriptEnabled = false } },
        update = { view -> view.loadDataWithBaseURL(null, style + html, "text/html", "utf-8", null) },
        modifier = modifier,
    )
}
