/*
 * Caches message header rows for each account and folder in the message_cache table. upsertAll
 * writes a batch through one shared replace-on-conflict insert inside a single transaction. list
 * reads back a bounded page ordered by date and rebuilds each MessageCacheEntity from fourteen
 * columns. newestUid returns the highest cached uid for a folder, or null when none is cached. All
 * three return through CoroutinesRoom.execute, so callers suspend rather than block, and each read
 * releases its pooled query when it finishes.
 */
package de.ixdevo.x.mail.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageCacheDao_Impl implements MessageCacheDao {
  private final RoomDatabase db;

  // Shared by upsertAll. The fourteen bind positions below follow the column order in its SQL, so
  // adding a column means editing the query, the binding and the row mapping in list together.
  private final EntityInsertionAdapter<MessageCacheEntity> __insertionAdapterOfMessageCacheEntity;

  public MessageCacheDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfMessageCacheEntity = new EntityInsertionAdapter<MessageCacheEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A row that clashes with a stored row on its primary or unique key replaces that row.
        // Storing the same message again therefore overwrites its flags and cachedAt instead of
        // failing.
        return "INSERT OR REPLACE INTO `message_cache` (`key`,`accountEmail`,`folderFullName`,`uid`,`subject`,`sender`,`recipients`,`date`,`preview`,`isSeen`,`hasAttachments`,`isFlagged`,`importance`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MessageCacheEntity entity) {
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getAccountEmail());
        statement.bindString(3, entity.getFolderFullName());
        // uid, date (position 8) and cachedAt (position 14) are bound as 64-bit integers.
        statement.bindLong(4, entity.getUid());
        statement.bindString(5, entity.getSubject());
        statement.bindString(6, entity.getSender());
        statement.bindString(7, entity.getRecipients());
        statement.bindLong(8, entity.getDate());
        statement.bindString(9, entity.getPreview());
        // SQLite has no boolean type, so the three flags are stored as 1 for true and 0 for false.
        final int _tmp = entity.isSeen() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.getHasAttachments() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        final int _tmp_2 = entity.isFlagged() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        statement.bindString(13, entity.getImportance());
        statement.bindLong(14, entity.getCachedAt());
      }
    };
  }

  @Override
  public Object upsertAll(final List<MessageCacheEntity> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction covers the whole batch. If any insert throws, endTransaction runs
        // without the success mark and every row from this call is rolled back.
        db.beginTransaction();
        try {
          __insertionAdapterOfMessageCacheEntity.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object list(final String account, final String folder, final int limit,
      final Continuation<? super List<MessageCacheEntity>> $completion) {
    // Rows come back with the largest date value first, and no more than limit of them.
    final String _sql = "SELECT * FROM message_cache WHERE accountEmail = ? AND folderFullName = ? ORDER BY date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, folder);
    _argIndex = 3;
    // SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as no rows. So limit -1 returns
    // the whole folder, while 0 returns an empty list.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The signal is passed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MessageCacheEntity>>() {
      @Override
      @NonNull
      public List<MessageCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Every column index is resolved by name before the loop. A missing column throws rather
          // than shifting values into the wrong fields.
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfFolderFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFullName");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
          final int _cursorIndexOfRecipients = CursorUtil.getColumnIndexOrThrow(_cursor, "recipients");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
          final int _cursorIndexOfIsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeen");
          final int _cursorIndexOfHasAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAttachments");
          final int _cursorIndexOfIsFlagged = CursorUtil.getColumnIndexOrThrow(_cursor, "isFlagged");
          final int _cursorIndexOfImportance = CursorUtil.getColumnIndexOrThrow(_cursor, "importance");
          final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAt");
          final List<MessageCacheEntity> _result = new ArrayList<MessageCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageCacheEntity _item;
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpFolderFullName;
            _tmpFolderFullName = _cursor.getString(_cursorIndexOfFolderFullName);
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpSubject;
            _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            final String _tmpSender;
            _tmpSender = _cursor.getString(_cursorIndexOfSender);
            final String _tmpRecipients;
            _tmpRecipients = _cursor.getString(_cursorIndexOfRecipients);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpPreview;
            _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
            final boolean _tmpIsSeen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSeen);
            // Any non-zero stored value reads as true, not only 1.
            _tmpIsSeen = _tmp != 0;
            final boolean _tmpHasAttachments;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHasAttachments);
            _tmpHasAttachments = _tmp_1 != 0;
            final boolean _tmpIsFlagged;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsFlagged);
            _tmpIsFlagged = _tmp_2 != 0;
            final String _tmpImportance;
            _tmpImportance = _cursor.getString(_cursorIndexOfImportance);
            final long _tmpCachedAt;
            _tmpCachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
            // The arguments follow the table's column order. Reordering either side would swap
            // fields of the same type, such as subject and sender, without any error.
            _item = new MessageCacheEntity(_tmpKey,_tmpAccountEmail,_tmpFolderFullName,_tmpUid,_tmpSubject,_tmpSender,_tmpRecipients,_tmpDate,_tmpPreview,_tmpIsSeen,_tmpHasAttachments,_tmpIsFlagged,_tmpImportance,_tmpCachedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both happen even if
          // mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object newestUid(final String account, final String folder,
      final Continuation<? super Long> $completion) {
    // MAX over no matching rows still yields one row holding NULL. An empty folder therefore gives
    // null rather than 0.
    final String _sql = "SELECT MAX(uid) FROM message_cache WHERE accountEmail = ? AND folderFullName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, folder);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Long _result;
          // The else branch covers a cursor with no row at all. Together with the NULL check
          // below, the result is null when nothing is cached and the highest uid otherwise; for
          // example, uids 7, 12 and 9 give 12.
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column is a string, a long or a boolean stored as 0 or 1,
  // and none of these needs a converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
