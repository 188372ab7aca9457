/*
 * Importance levels with German labels; NONE has an empty label.
 */
package de.ixdevo.x.mail.model

/** Wichtigkeitsstufen. */
enum class ImportanceLevel(val label: String) {
    NONE(""),
    LOW("Niedrig"),
    NORMAL("Normal"),
    HIGH("Hoch"),
    URGENT("Dringend")
}
