/*
 * Stores cached message summaries and reads back the newest ones per account and folder, plus the
 * highest cached uid.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MessageCacheEntity>)

    @Query("SELECT * FROM message_cache WHERE accountEmail = :account AND folderFullName = :folder ORDER BY date DESC LIMIT :limit")
    suspend fun list(account: String, folder: String, limit: Int = 80): List<MessageCacheEntity>

    /**
     * Returns null when the folder has no cached rows, because SQL MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(uid) FROM message_cache WHERE accountEmail = :account AND folderFullName = :folder")
    suspend fun newestUid(account: String, folder: String): Long?
}
