/*
 * Holds an attachment's name, MIME type, size and raw bytes.
 */
package de.ixdevo.x.mail.model

/** Ein Anhang mit Rohdaten. */
data class MailAttachment(
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val data: ByteArray
) {
    /**
     * Equality and hash use only file name and size, ignoring MIME type and the byte contents.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is MailAttachment && fileName == other.fileName && size == other.size)
    override fun hashCode(): Int = fileName.hashCode() * 31 + size.hashCode()
}
