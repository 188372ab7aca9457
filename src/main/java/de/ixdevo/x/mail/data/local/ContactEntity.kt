/*
 * Contact row whose primary key is id alone, not combined with accountEmail.
 */
package de.ixdevo.x.mail.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: String,
    val accountEmail: String,
    val name: String,
    val email: String
)
