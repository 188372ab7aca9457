package de.ixdevo.x.mail.model

/** Zustand der Compose-Maske. */
data class ComposeRequest(
    val to: String = "",
    val cc: String = "",
    val subject: String = "",
    val body: String = "",
    /** Message-Id der Nachricht, auf die geantwortet wird (Threading). */
    val inReplyTo: String? = null,
    /** Bestehende References-Kette. */
    val references: String? = null,
    val mode: ComposeMode = ComposeMode.NEW,
    val attachments: List<ComposeAttachment> = emptyList(),
    /** Vorlagen schreiben Klartext; true nur für einen HTML-Text. */
    val bodyIsHtml: Boolean = false,
    /** Vom Nutzer geändert (z. B. durch eine Vorlage), im Gegensatz zum unberührten Zitat. */
    val bodyEdited: Boolean = false
)
