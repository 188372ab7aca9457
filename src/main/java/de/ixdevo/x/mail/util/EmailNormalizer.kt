package de.ixdevo.x.mail.util

/** Bringt eine eingegebene Adresse in die gespeicherte Form: ohne Leerraum, klein geschrieben. */
object EmailNormalizer {
    fun normalize(email: String): String = email.trim().lowercase()
}
