/*
 * Implements UserDao against a RoomDatabase. Writes run precompiled statements inside a
 * transaction, and reads return LiveData that reruns its query whenever the user table changes.
 * Each ContractUser maps to the eleven columns of the user table, with booleans stored as integers
 * and null strings as SQL NULL. The insert adapter and the two delete statements are built once in
 * the constructor and reused by every call on the same database. Each read query is bound once and
 * kept until its callable is garbage collected.
 */
package com.obvevik.changeapp.auth;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obvevik.changeapp.screens.aboutme.data.ContractUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserDao_Impl implements UserDao {
  /**
   * Source of every statement, transaction and invalidation tracker used below; all methods run
   * against this one database.
   */
  private final RoomDatabase __db;

  /**
   * Binds a ContractUser to the INSERT OR REPLACE statement defined in the constructor.
   */
  private final EntityInsertionAdapter<ContractUser> __insertionAdapterOfContractUser;

  /**
   * Reusable statement that clears the table; every acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reusable single-row delete whose one placeholder is rebound on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContractUser = new EntityInsertionAdapter<ContractUser>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indices used in bind: index 1 is id, 5 is enabled and 11
        // is deleted, so a column added here needs a matching bind call at the right index.
        return "INSERT OR REPLACE INTO `user` (`id`,`lastName`,`firstName`,`emailAddress`,`enabled`,`pseudonym`,`anonymous`,`achievementPoints`,`numberOfComments`,`image`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContractUser value) {
        // Each nullable string binds either its value or SQL NULL, and ints and booleans are
        // always bound, so no placeholder is left unset.
        stmt.bindLong(1, value.getId());
        if (value.getLastName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLastName());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFirstName());
        }
        if (value.getEmailAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmailAddress());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0 because SQLite has no boolean type; the read paths treat
        // any nonzero value as true, so a stored 2 reads back as true.
        _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getPseudonym() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPseudonym());
        }
        final int _tmp_1;
        _tmp_1 = value.getAnonymous() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        stmt.bindLong(8, value.getAchievementPoints());
        stmt.bindLong(9, value.getNumberOfComments());
        if (value.getImage() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getImage());
        }
        final int _tmp_2;
        _tmp_2 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ContractUser user) {
    // Fails fast if this blocking call is made from inside a suspending, coroutine-based
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    try {
      __insertionAdapterOfContractUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts so the finally block can always release it; release
    // hands the shared statement back for the next caller.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final int userUuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binds the id to the single placeholder; an id with no row deletes nothing and raises no
    // error.
    _stmt.bindLong(_argIndex, userUuid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * The returned LiveData runs the query on Room's background executor when it is observed, and
   * runs it again after each change to the user table.
   */
  @Override
  public LiveData<List<ContractUser>> getAll() {
    final String _sql = "SELECT * FROM user";
    // No arguments are needed, so the pooled query object is used as acquired.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list is what invalidation watches; false means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user"}, false, new Callable<List<ContractUser>>() {
      @Override
      public List<ContractUser> call() throws Exception {
        // false skips copying the cursor into memory, and null supplies no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the column order of SELECT *
          // does not matter; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfPseudonym = CursorUtil.getColumnIndexOrThrow(_cursor, "pseudonym");
          final int _cursorIndexOfAnonymous = CursorUtil.getColumnIndexOrThrow(_cursor, "anonymous");
          final int _cursorIndexOfAchievementPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "achievementPoints");
          final int _cursorIndexOfNumberOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfComments");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<ContractUser> _result = new ArrayList<ContractUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ContractUser _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpPseudonym;
            _tmpPseudonym = _cursor.getString(_cursorIndexOfPseudonym);
            final boolean _tmpAnonymous;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
            _tmpAnonymous = _tmp_1 != 0;
            final int _tmpAchievementPoints;
            _tmpAchievementPoints = _cursor.getInt(_cursorIndexOfAchievementPoints);
            final int _tmpNumberOfComments;
            _tmpNumberOfComments = _cursor.getInt(_cursorIndexOfNumberOfComments);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            // Constructor arguments follow the same field order as the insert binding, so a stored
            // user reads back with the same values.
            _item = new ContractUser(_tmpId,_tmpLastName,_tmpFirstName,_tmpEmailAddress,_tmpEnabled,_tmpPseudonym,_tmpAnonymous,_tmpAchievementPoints,_tmpNumberOfComments,_tmpImage,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so a failure while mapping rows cannot leak the cursor.
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is garbage collected, because every
      // rerun of the LiveData reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ContractUser> getOneById(final int id) {
    // The id is bound once here as an integer and matched with LIKE; the bound query is reused on
    // every rerun.
    final String _sql = "SELECT * FROM user WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"user"}, false, new Callable<ContractUser>() {
      @Override
      public ContractUser call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfPseudonym = CursorUtil.getColumnIndexOrThrow(_cursor, "pseudonym");
          final int _cursorIndexOfAnonymous = CursorUtil.getColumnIndexOrThrow(_cursor, "anonymous");
          final int _cursorIndexOfAchievementPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "achievementPoints");
          final int _cursorIndexOfNumberOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "numberOfComments");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final ContractUser _result;
          // Only the first matching row is mapped; any further rows are ignored.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpPseudonym;
            _tmpPseudonym = _cursor.getString(_cursorIndexOfPseudonym);
            final boolean _tmpAnonymous;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfAnonymous);
            _tmpAnonymous = _tmp_1 != 0;
            final int _tmpAchievementPoints;
            _tmpAchievementPoints = _cursor.getInt(_cursorIndexOfAchievementPoints);
            final int _tmpNumberOfComments;
            _tmpNumberOfComments = _cursor.getInt(_cursorIndexOfNumberOfComments);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            _result = new ContractUser(_tmpId,_tmpLastName,_tmpFirstName,_tmpEmailAddress,_tmpEnabled,_tmpPseudonym,_tmpAnonymous,_tmpAchievementPoints,_tmpNumberOfComments,_tmpImage,_tmpDeleted);
          } else {
            // When no row matches, observers receive null, so callers must handle a null user.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
