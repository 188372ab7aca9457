/*
 * Extends a message summary with full bodies, reply and ID headers, cc and attachments; cc and
 * attachments default to empty.
 */
package de.ixdevo.x.mail.model

data class MailMessageDetail(
    val summary: MailMessageSummary,
    val plainBody: String,
    val htmlBody: String?,
    val replyTo: String?,
    val messageId: String?,
    val cc: String = "",
    val attachments: List<MailAttachment> = emptyList()
)
