package de.ixdevo.x.mail.model

/** Ein Adressbuch-Eintrag; displayName ist zugleich eine versandfähige Adresse. */
data class Contact(
    val id: String,
    val name: String,
    val email: String
) {
    val displayName: String
        get() = if (name.isBlank()) email else "$name <$email>"
}
