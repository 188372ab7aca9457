package de.ixdevo.x.mail.model

/** Zugangsdaten eines Mail-Accounts. */
data class MailAccount(
    val email: String,
    val password: String,
    val displayName: String = email.substringBefore("@")
)
