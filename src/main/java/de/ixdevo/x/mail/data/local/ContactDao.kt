/*
 * Reads and writes one account's contacts sorted by name; writes replace any row with the same id.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts WHERE accountEmail = :account ORDER BY name")
    suspend fun list(account: String): List<ContactEntity>

    /**
     * The query string is bound as the LIKE pattern as given, so callers must supply % wildcards
     * themselves for substring matches.
     */
    @Query("SELECT * FROM contacts WHERE accountEmail = :account AND (name LIKE :query OR email LIKE :query) ORDER BY name")
    suspend fun search(account: String, query: String): List<ContactEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ContactEntity>)
}
