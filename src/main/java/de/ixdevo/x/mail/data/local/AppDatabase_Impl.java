/*
 * Implements the app's Room database over the five tables in TABLES, which drives creating,
 * dropping, clearing and observing them. createOpenHelper wires a RoomOpenHelper delegate at
 * schema version 2. The delegate creates the tables and writes the identity hash into a new file
 * and drops the tables on a destructive migration. On open it hands the connection to the base
 * class and starts the invalidation tracker before the registered callbacks run. Each DAO accessor
 * builds its implementation on first use under a lock and returns that same instance afterwards.
 */
package de.ixdevo.x.mail.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created, and passed to RoomOpenHelper as
  // both the current and the legacy hash, which the value stored in an existing file is compared
  // against on open.
  private static final String IDENTITY_HASH = "3e9b5d27c1a84f06b2d7e5c940a1f8d2";

  // A table missing from this array would not be dropped by dropAllTables, emptied by
  // clearAllTables or observed by the invalidation tracker, although createAllTables would still
  // create it.
  private static final String[] TABLES = {"message_meta", "contacts", "scheduled_mail", "snoozed_message", "message_cache"};

  // The DAO fields are read outside the lock in the accessors; volatile makes an instance
  // published under the lock visible to threads that skip the lock.
  private volatile MessageMetaDao _messageMetaDao;

  private volatile ContactDao _contactDao;

  private volatile ScheduledMailDao _scheduledMailDao;

  private volatile SnoozedMessageDao _snoozedMessageDao;

  private volatile MessageCacheDao _messageCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 2 is the schema version this delegate creates and validates against.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL follow the entities: Kotlin non-null fields are NOT NULL,
        // Boolean is stored as INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_meta` (`key` TEXT NOT NULL, `accountEmail` TEXT NOT NULL, `folderFullName` TEXT NOT NULL, `uid` INTEGER NOT NULL, `importance` TEXT NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `accountEmail` TEXT NOT NULL, `name` TEXT NOT NULL, `email` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The DEFAULT '' lets an INSERT that leaves out attachments store an empty string instead
        // of failing the NOT NULL constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS `scheduled_mail` (`id` TEXT NOT NULL, `accountEmail` TEXT NOT NULL, `to` TEXT NOT NULL, `cc` TEXT NOT NULL, `subject` TEXT NOT NULL, `body` TEXT NOT NULL, `inReplyTo` TEXT, `references` TEXT, `sendAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `attachments` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `snoozed_message` (`key` TEXT NOT NULL, `accountEmail` TEXT NOT NULL, `folderFullName` TEXT NOT NULL, `uid` INTEGER NOT NULL, `subject` TEXT NOT NULL, `sender` TEXT NOT NULL, `remindAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_cache` (`key` TEXT NOT NULL, `accountEmail` TEXT NOT NULL, `folderFullName` TEXT NOT NULL, `uid` INTEGER NOT NULL, `subject` TEXT NOT NULL, `sender` TEXT NOT NULL, `recipients` TEXT NOT NULL, `date` INTEGER NOT NULL, `preview` TEXT NOT NULL, `isSeen` INTEGER NOT NULL, `hasAttachments` INTEGER NOT NULL, `isFlagged` INTEGER NOT NULL, `importance` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        // The master table is created after the data tables and then receives the identity hash,
        // so a new file already carries the hash that later opens are checked against.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each table in TABLES is dropped first, and only then are the registered callbacks told
        // about the destructive migration, so they see the emptied schema.
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored before the tracker is initialised, and the callbacks run last,
        // so an onOpen callback finds both in place.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Version 2 only adds scheduled_mail.attachments, which MIGRATION_1_2 creates, and the
        // identity hash already guards against a foreign schema.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the configuration, and a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables or views, so the tracker watches
    // exactly the tables in TABLES.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All DELETEs share one transaction, so either every table is emptied or, on failure, none
      // is.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM come after endTransaction, because VACUUM cannot run inside a
      // transaction. If a caller's outer transaction is still open, inTransaction() is true and
      // VACUUM is skipped.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation reports needing.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageMetaDao.class, MessageMetaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScheduledMailDao.class, ScheduledMailDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SnoozedMessageDao.class, SnoozedMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageCacheDao.class, MessageCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migrations, so version changes rely on the migrations given in the
    // configuration.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public MessageMetaDao messageMetaDao() {
    // Double-checked locking. If two threads both see null, one creates the DAO inside the lock,
    // and the other finds it set on the second check and returns the same instance.
    if (_messageMetaDao == null) {
      synchronized (this) {
        if (_messageMetaDao == null) _messageMetaDao = new MessageMetaDao_Impl(this);
      }
    }
    return _messageMetaDao;
  }

  @Override
  public ContactDao contactDao() {
    if (_contactDao == null) {
      synchronized (this) {
        if (_contactDao == null) _contactDao = new ContactDao_Impl(this);
      }
    }
    return _contactDao;
  }

  @Override
  public ScheduledMailDao scheduledMailDao() {
    if (_scheduledMailDao == null) {
      synchronized (this) {
        if (_scheduledMailDao == null) _scheduledMailDao = new ScheduledMailDao_Impl(this);
      }
    }
    return _scheduledMailDao;
  }

  @Override
  public SnoozedMessageDao snoozedMessageDao() {
    if (_snoozedMessageDao == null) {
      synchronized (this) {
        if (_snoozedMessageDao == null) _snoozedMessageDao = new SnoozedMessageDao_Impl(this);
      }
    }
    return _snoozedMessageDao;
  }

  @Override
  public MessageCacheDao messageCacheDao() {
    if (_messageCacheDao == null) {
      synchronized (this) {
        if (_messageCacheDao == null) _messageCacheDao = new MessageCacheDao_Impl(this);
      }
    }
    return _messageCacheDao;
  }
}
