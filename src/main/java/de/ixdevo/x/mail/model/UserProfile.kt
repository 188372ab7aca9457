/*
 * Holds the display name and signature settings, which default to blank text with signatureHtml
 * false.
 */
package de.ixdevo.x.mail.model

data class UserProfile(
    val displayName: String = "",
    val signatureBody: String = "",
    val signatureHtml: Boolean = false
)
