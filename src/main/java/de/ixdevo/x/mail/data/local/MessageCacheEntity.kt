/*
 * Cached message summary row keyed by the account|folder|uid string built in toCacheEntity.
 * cachedAt is taken when the object is constructed, so each rewrite refreshes it.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "message_cache")
data class MessageCacheEntity(
    @PrimaryKey val key: String,
    val accountEmail: String,
    val folderFullName: String,
    val uid: Long,
    val subject: String,
    val sender: String,
    val recipients: String,
    val date: Long,
    val preview: String,
    val isSeen: Boolean,
    val hasAttachments: Boolean,
    val isFlagged: Boolean,
    val importance: String = "NONE",
    val cachedAt: Long = System.currentTimeMillis()
)
