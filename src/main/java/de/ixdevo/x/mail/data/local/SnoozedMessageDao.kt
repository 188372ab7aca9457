/*
 * Room access to snoozed messages: due returns rows whose remindAt is at or before now, and upsert
 * and delete act by key.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SnoozedMessageDao {
    @Query("SELECT * FROM snoozed_message WHERE remindAt <= :now")
    suspend fun due(now: Long): List<SnoozedMessageEntity>

    @Upsert
    suspend fun upsert(item: SnoozedMessageEntity)

    /**
     * The column name is backquoted because key is an SQLite keyword.
     */
    @Query("DELETE FROM snoozed_message WHERE `key` = :key")
    suspend fun delete(key: String)
}
