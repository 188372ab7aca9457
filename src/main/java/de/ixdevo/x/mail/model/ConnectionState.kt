/*
 * Maps each connection state to a header dot colour and a German status text; CONNECTING and
 * SYNCING share yellow.
 */
package de.ixdevo.x.mail.model

/** Verbindungsdot im Header: grün verbunden / gelb verbindet·synct / rot offline. */
enum class ConnectionState {
    CONNECTING, CONNECTED, OFFLINE, SYNCING;

    /**
     * Packed 0xAARRGGBB values, all with full alpha.
     */
    val indicatorColor: Long
        get() = when (this) {
            CONNECTED -> 0xFF25D366
            CONNECTING, SYNCING -> 0xFFFFC107
            OFFLINE -> 0xFFFF4D6D
        }

    val label: String
        get() = when (this) {
            CONNECTED -> "Verbunden"
            CONNECTING -> "Verbinde…"
            SYNCING -> "Synchronisiere…"
            OFFLINE -> "Offline"
        }
}
