/*
 * Tracks scheduled mails through a status string. due lists pending mails whose send time has
 * passed, oldest first, and mark sets a new status and error text by id.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScheduledMailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ScheduledMailEntity)

    /**
     * A sendAt equal to now counts as due.
     */
    @Query("SELECT * FROM scheduled_mail WHERE status = 'PENDING' AND sendAt <= :now ORDER BY sendAt ASC")
    suspend fun due(now: Long): List<ScheduledMailEntity>

    @Query("UPDATE scheduled_mail SET status = :status, lastError = :lastError WHERE id = :id")
    suspend fun mark(id: String, status: String, lastError: String?)

    @Query("SELECT * FROM scheduled_mail WHERE status = 'PENDING' ORDER BY sendAt ASC")
    suspend fun pending(): List<ScheduledMailEntity>
}
