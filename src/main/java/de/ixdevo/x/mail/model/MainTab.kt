/*
 * Defines the four main tabs, each carrying a German display label.
 */
package de.ixdevo.x.mail.model

enum class MainTab(val label: String) {
    INBOX("Posteingang"),
    FOLDERS("Ordner"),
    CONTACTS("Kontakte"),
    SETTINGS("Einstellungen")
}
