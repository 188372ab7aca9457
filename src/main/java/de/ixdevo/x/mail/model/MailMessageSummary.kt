/*
 * Holds the list-level fields for one message: its uid and folder, headers, a Long date, a
 * preview, and seen, attachment, flag and importance states, with flag and importance defaulting
 * to off and NONE.
 */
package de.ixdevo.x.mail.model

data class MailMessageSummary(
    val uid: Long,
    val folderFullName: String,
    val subject: String,
    val from: String,
    val to: String,
    val date: Long,
    val preview: String,
    val isSeen: Boolean,
    val hasAttachments: Boolean,
    val isFlagged: Boolean = false,
    val importance: ImportanceLevel = ImportanceLevel.NONE
)
