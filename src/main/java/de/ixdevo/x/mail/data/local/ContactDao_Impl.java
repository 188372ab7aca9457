/*
 * Stores and reads address-book entries for each mail account in the contacts table. Both write
 * methods use one shared insertion adapter that replaces a clashing row, and each call runs in its
 * own transaction. The two reads bind the account, and for search also the text, into a pooled
 * query. They turn each cursor row into a ContactEntity and then release the query. Every public
 * method returns through CoroutinesRoom.execute, so callers suspend on the continuation instead of
 * blocking.
 */
package de.ixdevo.x.mail.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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
public final class ContactDao_Impl implements ContactDao {
  private final RoomDatabase db;

  // Built once in the constructor and shared by upsert and upsertAll. Its SQL and bind order must
  // stay in step: positions 1 to 4 map to id, accountEmail, name and email.
  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

  public ContactDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means that when a new row clashes with a stored row on its primary or unique
        // key, the old row is deleted and the new one is written, instead of the insert failing.
        return "INSERT OR REPLACE INTO `contacts` (`id`,`accountEmail`,`name`,`email`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        // Bind positions start at 1, not 0, and follow the column list in the query above.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAccountEmail());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getEmail());
      }
    };
  }

  @Override
  public Object upsertAll(final List<ContactEntity> items,
      final Continuation<? super Unit> $completion) {
    // The true flag marks the block as a transaction, so Room runs it on its transaction executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction around the whole list makes the batch all-or-nothing. If the third of
        // five inserts throws, setTransactionSuccessful is never reached and endTransaction rolls
        // back the first two.
        db.beginTransaction();
        try {
          // The adapter runs its insert statement once for each list element. An empty list writes
          // nothing and still commits.
          __insertionAdapterOfContactEntity.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final ContactEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfContactEntity.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object list(final String account,
      final Continuation<? super List<ContactEntity>> $completion) {
    // COLLATE NOCASE folds only ASCII letters, so "alice" and "Bob" sort as a then b, rather than
    // B before a.
    final String _sql = "SELECT * FROM contacts WHERE accountEmail = ? ORDER BY name COLLATE NOCASE";
    // The query object comes from a shared pool, sized here for one argument. It must be released
    // after use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        // The false argument means the cursor is used as returned, without first being copied into
        // memory.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A missing column throws
          // instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          // The list is presized to the row count. An account with no contacts yields an empty
          // list, not null.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _item = new ContactEntity(_tmpId,_tmpAccountEmail,_tmpName,_tmpEmail);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query goes back to the pool, and both steps run
          // even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object search(final String account, final String query,
      final Continuation<? super List<ContactEntity>> $completion) {
    // This is a substring match on either email or name. SQLite's LIKE ignores case only for ASCII
    // letters. A '%' or '_' inside query also acts as a wildcard. An empty query matches every
    // contact of the account. Every match comes back, sorted by name.
    final String _sql = "SELECT * FROM contacts WHERE accountEmail = ? AND (email LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%') ORDER BY name";
    // There are three placeholders: the account, then the same query text bound twice, once for
    // the email pattern and once for the name pattern. Unlike list, the sort here uses the default
    // binary collation, so "Zoe" comes before "adam".
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "accountEmail");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAccountEmail;
            _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _item = new ContactEntity(_tmpId,_tmpAccountEmail,_tmpName,_tmpEmail);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column here is a plain string, so no type converter is
  // needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
