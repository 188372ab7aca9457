package de.ixdevo.x.mail.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.ixdevo.x.mail.model.ImportanceLevel

/** Farben der App (dunkles Schema). */
val LeviBackground = Color(0xFF0F1115)
val LeviSurface = Color(0xFF1B1F27)
val LeviText = Color(0xFFECEFF4)
val LeviMuted = Color(0xFF9AA3AF)
val LeviGreen = Color(0xFF25D366)
val LeviBlue = Color(0xFF4C9AFF)
val LeviDanger = Color(0xFFFF4D6D)
val LeviUnread = Color(0xFF7CC4FF)

@get:JvmName("leviBackgroundColor")
val leviBackground = LeviBackground
@get:JvmName("leviSurfaceColor")
val leviSurface = LeviSurface
@get:JvmName("leviTextColor")
val leviText = LeviText
@get:JvmName("leviMutedColor")
val leviMuted = LeviMuted
@get:JvmName("leviGreenColor")
val leviGreen = LeviGreen
@get:JvmName("leviDangerColor")
val leviDanger = LeviDanger
@get:JvmName("leviAccentColor")
val leviAccent = LeviGreen

/** Dunkles Material-3-Schema aus den Farben oben; Knöpfe in Grün tragen dunkle Schrift. */
private val LeviColorScheme = darkColorScheme(
    primary = LeviGreen,
    onPrimary = LeviBackground,
    background = LeviBackground,
    onBackground = LeviText,
    surface = LeviSurface,
    onSurface = LeviText,
    onSurfaceVariant = LeviMuted,
    error = LeviDanger,
)

/** Das Theme der App, um alle Screens. */
@Composable
fun LeviMailTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = LeviColorScheme, content = content)

/** Farbe der Wichtigkeitsmarkierung. */
fun ImportanceLevel.importanceColor(): Color = when (this) {
    ImportanceLevel.NONE -> LeviMuted
    ImportanceLevel.LOW -> LeviBlue
    ImportanceLevel.NORMAL -> LeviGreen
    ImportanceLevel.HIGH -> Color(0xFFFFB020)
    ImportanceLevel.URGENT -> LeviDanger
}
