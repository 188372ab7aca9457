/*
 * Keeps reminders for snoozed messages in snoozed_message, keyed by key. upsert replaces the whole
 * row for a key, and delete removes one key. due returns the rows whose remindAt has been reached
 * and leaves them in the table until delete is called for their key. Writes run inside a
 * transaction through CoroutinesRoom. due runs as a cancellable read that maps each cursor row
 * into a SnoozedMessageEntity.
 */
package de.ixdevo.x.mail.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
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
public final class SnoozedMessageDao_Impl implements SnoozedMessageDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<SnoozedMessageEntity> __upsertionAdapterOfSnoozedMessageEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SnoozedMessageDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__upsertionAdapterOfSnoozedMessageEntity = new EntityInsertionAdapter<SnoozedMessageEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is part of the entity, so replacing the row is the same as updating it.
        return "INSERT OR REPLACE INTO `snoozed_message` (`key`,`accountEmail`,`folderFullName`,`uid`,`subject`,`sender`,`remindAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SnoozedMessageEntity entity) {
        // Bind indices 1 to 8 follow the column order of the INSERT above, and uid, remindAt and
        // createdAt are bound as longs.
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getAccountEmail());
        statement.bindString(3, entity.getFolderFullName());
        statement.bindLong(4, entity.getUid());
        statement.bindString(5, entity.getSubject());
        statement.bindString(6, entity.getSender());
        statement.bindLong(7, entity.getRemindAt());
        statement.bindLong(8, entity.getCreatedAt());
      }
    };
    // One compiled DELETE shared across calls, acquired and released around each use.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM snoozed_message WHERE `key` = ?";
      }
    };
  }

  @Override
  public Object upsert(final SnoozedMessageEntity item, final Continuation<? super Unit> $completion) {
    // true runs the block as a transactional write, and the explicit transaction rolls back the
    // insert if it throws.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __upsertionAdapterOfSnoozedMessageEntity.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String key, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        // A key with no row deletes nothing and still completes normally.
        _stmt.bindString(1, key);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Released in the outer finally, so the shared statement is returned even if the delete
          // fails.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object due(final long now, final Continuation<? super List<SnoozedMessageEntity>> $completion) {
    // remindAt equal to now counts as due: with now = 500 and rows at 400, 500 and 600, the first
    // two are returned. Without ORDER BY, their order is whatever SQLite yields.
    final String _sql = "SELECT * FROM snoozed_message WHERE remindAt <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read outside a transaction. The signal cancels the query when the
    // calling coroutine is cancelled.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<SnoozedMessageEntity>>() {
      @Override
      @NonNull
      public List<SnoozedMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // A column missing from the result throws here, before any row is mapped.
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfFolderFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFullName");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
          final int _cursorIndexOfRemindAt = CursorUtil.getColumnIndexOrThrow(_cursor, "remindAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // No due rows give an empty list.
          final List<SnoozedMessageEntity> _result = new ArrayList<SnoozedMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new SnoozedMessageEntity(
                _cursor.getString(_cursorIndexOfKey),
                _cursor.getString(_cursorIndexOfAccountEmail),
                _cursor.getString(_cursorIndexOfFolderFullName),
                _cursor.getLong(_cursorIndexOfUid),
                _cursor.getString(_cursorIndexOfSubject),
                _cursor.getString(_cursorIndexOfSender),
                _cursor.getLong(_cursorIndexOfRemindAt),
                _cursor.getLong(_cursorIndexOfCreatedAt)));
          }
          return _result;
        } finally {
          // The cursor is closed and the query is released back to its pool whether mapping
          // succeeds or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps to a String or a long.
    return Collections.emptyList();
  }
}
