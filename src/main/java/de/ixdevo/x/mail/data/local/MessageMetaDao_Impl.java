/*
 * Keeps an importance value for each message in the message_meta table, found by account, folder
 * and uid. upsert writes one entity through a shared replace-on-conflict insert inside a
 * transaction. get reads back at most one matching row, or null. Both return through
 * CoroutinesRoom.execute, so callers suspend until the database work finishes.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageMetaDao_Impl implements MessageMetaDao {
  private final RoomDatabase db;

  // Built once in the constructor and used by upsert. Its five bind positions follow the column
  // list of its SQL.
  private final EntityInsertionAdapter<MessageMetaEntity> __insertionAdapterOfMessageMetaEntity;

  public MessageMetaDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfMessageMetaEntity = new EntityInsertionAdapter<MessageMetaEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE lets a second upsert that clashes on a primary or unique key overwrite the
        // stored row instead of failing.
        return "INSERT OR REPLACE INTO `message_meta` (`key`,`accountEmail`,`folderFullName`,`uid`,`importance`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MessageMetaEntity entity) {
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getAccountEmail());
        statement.bindString(3, entity.getFolderFullName());
        // uid is bound as a 64-bit integer, the same type as the long that get binds for its
        // lookup.
        statement.bindLong(4, entity.getUid());
        statement.bindString(5, entity.getImportance());
      }
    };
  }

  @Override
  public Object upsert(final MessageMetaEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Even a single insert runs in an explicit transaction. If it throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the work back.
        db.beginTransaction();
        try {
          __insertionAdapterOfMessageMetaEntity.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String account, final String folder, final long uid,
      final Continuation<? super MessageMetaEntity> $completion) {
    // The lookup matches on account, folder and uid, not on the key column. It only finds rows
    // whose three stored values equal the ones passed in.
    final String _sql = "SELECT * FROM message_meta WHERE accountEmail = ? AND folderFullName = ? AND uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, folder);
    _argIndex = 3;
    _statement.bindLong(_argIndex, uid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The signal is passed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<MessageMetaEntity>() {
      @Override
      @Nullable
      public MessageMetaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfFolderFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "folderFullName");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfImportance = CursorUtil.getColumnIndexOrThrow(_cursor, "importance");
          final MessageMetaEntity _result;
          // Only the first row is read. If several rows share the same account, folder and uid,
          // get returns whichever one SQLite yields first; if there are none, it returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpFolderFullName;
            _tmpFolderFullName = _cursor.getString(_cursorIndexOfFolderFullName);
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpImportance;
            _tmpImportance = _cursor.getString(_cursorIndexOfImportance);
            _result = new MessageMetaEntity(_tmpKey,_tmpAccountEmail,_tmpFolderFullName,_tmpUid,_tmpImportance);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both happen even when
          // reading fails.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every field is a string or a long, so no converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
