/*
 * Saves and looks up per-message metadata by account, folder and uid; a save replaces any row with
 * the same key.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: MessageMetaEntity)

    @Query("SELECT * FROM message_meta WHERE accountEmail = :account AND folderFullName = :folder AND uid = :uid LIMIT 1")
    suspend fun get(account: String, folder: String, uid: Long): MessageMetaEntity?
}
