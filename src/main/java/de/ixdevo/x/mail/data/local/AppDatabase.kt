/*
 * Declares the Room database with five tables, plus the conversions between model objects and
 * table rows. openAppDatabase builds the database, runs the 1-to-2 migration, and recreates the
 * tables when no migration path exists. Contacts and cached message summaries go through toEntity
 * or toCacheEntity on write and toModel on read. Importance is stored as a level name and read
 * back leniently.
 */
package de.ixdevo.x.mail.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.ixdevo.x.mail.model.Contact
import de.ixdevo.x.mail.model.ImportanceLevel
import de.ixdevo.x.mail.model.MailMessageSummary

/**
 * Raising version needs a matching Migration added in openAppDatabase, or the destructive fallback
 * wipes existing data on upgrade.
 */
@Database(
    entities = [
        MessageMetaEntity::class,
        ContactEntity::class,
        ScheduledMailEntity::class,
        SnoozedMessageEntity::class,
        MessageCacheEntity::class
    ],
    version = 2,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageMetaDao(): MessageMetaDao
    abstract fun contactDao(): ContactDao
    abstract fun scheduledMailDao(): ScheduledMailDao
    abstract fun snoozedMessageDao(): SnoozedMessageDao
    abstract fun messageCacheDao(): MessageCacheDao
}

/** Version 2 stores the attachments of a scheduled mail. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get an empty string, since ALTER TABLE cannot add a NOT NULL column
        // without a default.
        db.execSQL("ALTER TABLE scheduled_mail ADD COLUMN attachments TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * Opens the app's database file, for the repository and the snooze worker alike. Versions without
 * a migration path are dropped and recreated, losing cached messages, contacts, scheduled mails,
 * snoozes and importance marks.
 */
fun openAppDatabase(context: Context): AppDatabase =
    Room.databaseBuilder(context, AppDatabase::class.java, "nova_mail.db")
        .addMigrations(MIGRATION_1_2)
        .fallbackToDestructiveMigration()
        .build()

fun ContactEntity.toModel(): Contact = Contact(
    id = id,
    name = name,
    email = email
)

fun Contact.toEntity(accountEmail: String): ContactEntity =
    ContactEntity(
        id = id.ifBlank { email },
        accountEmail = accountEmail,
        name = name,
        email = email
    )

fun MailMessageSummary.toCacheEntity(accountEmail: String): MessageCacheEntity =
    MessageCacheEntity(
        key = "$accountEmail|$folderFullName|$uid",
        accountEmail = accountEmail,
        folderFullName = folderFullName,
        uid = uid,
        subject = subject,
        sender = from,
        recipients = to,
        date = date,
        preview = preview,
        isSeen = isSeen,
        hasAttachments = hasAttachments,
        isFlagged = isFlagged,
        importance = importance.name
    )

/**
 * An importance name that matches no ImportanceLevel constant maps to NONE instead of throwing.
 */
fun MessageCacheEntity.toModel(): MailMessageSummary =
    MailMessageSummary(
        uid = uid,
        folderFullName = folderFullName,
        subject = subject,
        from = sender,
        to = recipients,
        date = date,
        preview = preview,
        isSeen = isSeen,
        hasAttachments = hasAttachments,
        isFlagged = isFlagged,
        importance = runCatching { ImportanceLevel.valueOf(importance) }.getOrDefault(ImportanceLevel.NONE)
    )
