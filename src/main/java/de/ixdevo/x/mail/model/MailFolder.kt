package de.ixdevo.x.mail.model

/** Ein IMAP-Ordner. */
data class MailFolder(
    val name: String,        // kurzer Name
    val fullName: String,    // voller IMAP-Pfad
    val displayName: String, // Anzeigename
    val unreadCount: Int = 0,
    val totalCount: Int = 0,
    /** Vollpfad des übergeordneten Ordners, null = oberste Ebene. */
    val parentFullName: String? = null,
    /** Verschachtelungstiefe. */
    val depth: Int = 0
)
