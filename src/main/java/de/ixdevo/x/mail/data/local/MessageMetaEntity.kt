/*
 * Per-message row whose importance holds a level name as text, NONE when unset.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "message_meta")
data class MessageMetaEntity(
    @PrimaryKey val key: String,
    val accountEmail: String,
    val folderFullName: String,
    val uid: Long,
    val importance: String = "NONE"
)
