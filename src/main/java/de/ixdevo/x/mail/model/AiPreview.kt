package de.ixdevo.x.mail.model

/** Vorschau einer KI-Überarbeitung. */
data class AiPreview(val text: String, val action: String)
