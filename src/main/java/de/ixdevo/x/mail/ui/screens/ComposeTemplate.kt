package de.ixdevo.x.mail.ui.screens

/** Textbausteine der Vorlagen-Chips im Verfassen-Dialog. */
enum class ComposeTemplate { SIGNATURE, MEETING, BULLET_LIST }

fun composeTemplate(t: ComposeTemplate): String = when (t) {
    ComposeTemplate.SIGNATURE -> "\n\nViele Grüße\n"
    ComposeTemplate.MEETING -> "\n\nTerminvorschlag:\nDatum: \nUhrzeit: \nOrt: \n"
    ComposeTemplate.BULLET_LIST -> "• \n• \n• \n"
}
