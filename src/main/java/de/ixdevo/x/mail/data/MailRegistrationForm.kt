package de.ixdevo.x.mail.data

/** Eingaben des Registrierungsformulars für ein neues Mail-Konto. */
data class MailRegistrationForm(
    val firstName: String,
    val lastName: String,
    val alias: String,
    val alternativeEmail: String,
    val password: String,
    val passwordRepeat: String
)
