/*
 * Stores mails queued for later sending in scheduled_mail, keyed by id. upsert writes a whole row,
 * mark changes only status and lastError of one id, and due and pending read PENDING rows in
 * ascending sendAt order through the shared query helper. Every method is a suspending call run
 * through CoroutinesRoom. Writes run inside a transaction, and reads carry a cancellation signal.
 * The cursor mapping passes columns to ScheduledMailEntity in constructor order, so that order
 * must change together with the entity.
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
public final class ScheduledMailDao_Impl implements ScheduledMailDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ScheduledMailEntity> __insertionAdapterOfScheduledMailEntity;

  // One compiled UPDATE shared across calls; each use acquires it, binds it and releases it again.
  private final SharedSQLiteStatement __preparedStmtOfMark;

  public ScheduledMailDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfScheduledMailEntity = new EntityInsertionAdapter<ScheduledMailEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an existing id has its row deleted and the new one inserted. Every
        // column, including status and lastError, then takes the entity's values, so upserting a
        // PENDING entity resets whatever status the row had.
        return "INSERT OR REPLACE INTO `scheduled_mail` (`id`,`accountEmail`,`to`,`cc`,`subject`,`body`,`inReplyTo`,`references`,`sendAt`,`status`,`lastError`,`createdAt`,`attachments`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ScheduledMailEntity entity) {
        // Bind indices 1 to 13 follow the column order in createQuery; reordering one requires
        // reordering the other.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAccountEmail());
        statement.bindString(3, entity.getTo());
        statement.bindString(4, entity.getCc());
        statement.bindString(5, entity.getSubject());
        statement.bindString(6, entity.getBody());
        // The two threading headers and lastError are optional and written as NULL when absent.
        if (entity.getInReplyTo() == null) statement.bindNull(7); else statement.bindString(7, entity.getInReplyTo());
        if (entity.getReferences() == null) statement.bindNull(8); else statement.bindString(8, entity.getReferences());
        statement.bindLong(9, entity.getSendAt());
        statement.bindString(10, entity.getStatus());
        if (entity.getLastError() == null) statement.bindNull(11); else statement.bindString(11, entity.getLastError());
        statement.bindLong(12, entity.getCreatedAt());
        statement.bindString(13, entity.getAttachments());
      }
    };
    this.__preparedStmtOfMark = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE scheduled_mail SET status = ?, lastError = ? WHERE id = ?";
      }
    };
  }

  @Override
  public Object upsert(final ScheduledMailEntity item, final Continuation<? super Unit> $completion) {
    // true runs the block as a transactional write, and the explicit begin/end around insert rolls
    // the row back if insert throws.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfScheduledMailEntity.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object mark(final String id, final String status, final String lastError,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The arguments are bound before the transaction starts. The outer finally releases the
        // statement even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMark.acquire();
        _stmt.bindString(1, status);
        // A null lastError clears the column, so mark(id, "PENDING", null) leaves no earlier error
        // behind.
        if (lastError == null) _stmt.bindNull(2); else _stmt.bindString(2, lastError);
        _stmt.bindString(3, id);
        try {
          db.beginTransaction();
          try {
            // An unknown id updates zero rows and returns normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfMark.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object due(final long now, final Continuation<? super List<ScheduledMailEntity>> $completion) {
    // A row counts as due when sendAt equals now. With now = 1000 and PENDING rows at 900, 1000
    // and 1100, this returns 900 and then 1000.
    final String _sql = "SELECT * FROM scheduled_mail WHERE status = 'PENDING' AND sendAt <= ? ORDER BY sendAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, now);
    return query(_statement, $completion);
  }

  @Override
  public Object pending(final Continuation<? super List<ScheduledMailEntity>> $completion) {
    // Unlike due, this also returns PENDING rows whose sendAt is still in the future.
    final String _sql = "SELECT * FROM scheduled_mail WHERE status = 'PENDING' ORDER BY sendAt ASC";
    return query(RoomSQLiteQuery.acquire(_sql, 0), $completion);
  }

  // Takes over the acquired statement and releases it after reading, so callers must not use it
  // afterwards.
  private Object query(final RoomSQLiteQuery _statement,
      final Continuation<? super List<ScheduledMailEntity>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read outside a transaction. The cancellation signal lets cancelling the
    // coroutine abort the running query.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ScheduledMailEntity>>() {
      @Override
      @NonNull
      public List<ScheduledMailEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, and a missing column throws
          // before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfInReplyTo = CursorUtil.getColumnIndexOrThrow(_cursor, "inReplyTo");
          final int _cursorIndexOfReferences = CursorUtil.getColumnIndexOrThrow(_cursor, "references");
          final int _cursorIndexOfSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "attachments");
          // No matching rows give an empty list, not null.
          final List<ScheduledMailEntity> _result = new ArrayList<ScheduledMailEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new ScheduledMailEntity(
                _cursor.getString(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfAccountEmail),
                _cursor.getString(_cursorIndexOfTo),
                _cursor.getString(_cursorIndexOfCc),
                _cursor.getString(_cursorIndexOfSubject),
                _cursor.getString(_cursorIndexOfBody),
                _cursor.isNull(_cursorIndexOfInReplyTo) ? null : _cursor.getString(_cursorIndexOfInReplyTo),
                _cursor.isNull(_cursorIndexOfReferences) ? null : _cursor.getString(_cursorIndexOfReferences),
                _cursor.getLong(_cursorIndexOfSendAt),
                _cursor.getString(_cursorIndexOfStatus),
                _cursor.isNull(_cursorIndexOfLastError) ? null : _cursor.getString(_cursorIndexOfLastError),
                _cursor.getLong(_cursorIndexOfCreatedAt),
                _cursor.getString(_cursorIndexOfAttachments)));
          }
          return _result;
        } finally {
          // Runs on success and on error, so the cursor is closed and the query is returned to its
          // pool in both cases.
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
