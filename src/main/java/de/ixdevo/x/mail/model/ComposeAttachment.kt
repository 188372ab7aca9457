package de.ixdevo.x.mail.model

import android.net.Uri

/** Ein Anhang, der beim Erstellen gewählt wurde. */
data class ComposeAttachment(
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val size: Long
)
