package de.ixdevo.x.mail.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status starts as PENDING; createdAt comes from the device clock when the object is built, not
 * from Room.
 */
@Entity(tableName = "scheduled_mail")
data class ScheduledMailEntity(
    @PrimaryKey val id: String,
    val accountEmail: String,
    val to: String,
    val cc: String,
    val subject: String,
    val body: String,
    val inReplyTo: String?,
    val references: String?,
    val sendAt: Long,
    val status: String = "PENDING",
    val lastError: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** JSON list of the attachments, as copies in app storage (uri, fileName, mimeType, size). */
    val attachments: String = "",
)
