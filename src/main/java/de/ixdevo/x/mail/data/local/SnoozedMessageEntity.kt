/*
 * Room row for one snoozed message, found by account, folder and uid; SnoozedMessageDao.due
 * selects it once remindAt is reached.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "snoozed_message")
data class SnoozedMessageEntity(
    @PrimaryKey val key: String,
    val accountEmail: String,
    val folderFullName: String,
    val uid: Long,
    val subject: String,
    val sender: String,
    val remindAt: Long,
    val createdAt: Long = System.currentTimeMillis(),
)
