/*
 * Implements the challenge DAO over a RoomDatabase. The constructor builds one insertion adapter
 * and three reusable statements once. Each write method asserts it is not inside a suspending
 * transaction, then runs its statement in its own transaction. The two reads return LiveData whose
 * callable reruns a cursor query whenever the challenge table is invalidated. Rows map to
 * ContractChallenge through eleven columns in a fixed order, with booleans stored as integers 0 or
 * 1.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ChallengeDao_Impl implements ChallengeDao {
  /**
   * The one database handle shared by the adapter, the shared statements, the transactions and the
   * invalidation tracker used by the LiveData reads.
   */
  private final RoomDatabase db;

  /**
   * Built once and reused by every insert call; it compiles the INSERT OR REPLACE text and binds
   * one ContractChallenge per execution.
   */
  private final EntityInsertionAdapter<ContractChallenge> insertionAdapterOfContractChallenge;

  /**
   * Each SharedSQLiteStatement hands out a compiled statement through acquire, and it must be
   * given back with release after use so later calls can reuse it.
   */
  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement preparedStmtOfDelete;

  private final SharedSQLiteStatement preparedStmtOfUpdateFinished;

  public ChallengeDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfContractChallenge = new EntityInsertionAdapter<ContractChallenge>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions 1 to 11 follow the column list, and bind below must use the same
        // indices. With OR REPLACE, a new row that breaks a unique or primary key constraint
        // removes the old conflicting row instead of failing.
        return "INSERT OR REPLACE INTO `challenge` (`uuid`,`title`,`subheadline`,`htmlContent`,`type`,`sortPosition`,`availableTime`,`points`,`completed`,`startedAt`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContractChallenge value) {
        // bindString does not accept null, so each nullable text field is checked and bound as SQL
        // NULL instead.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getSubheadline() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubheadline());
        }
        if (value.getHtmlContent() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHtmlContent());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        // The three numeric fields are bound with bindLong and no null check, unlike the text
        // fields.
        stmt.bindLong(6, value.getSortPosition());
        stmt.bindLong(7, value.getAvailableTime());
        stmt.bindLong(8, value.getPoints());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the read paths turn
        // any nonzero value back into true.
        _tmp = value.getCompleted() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        if (value.getStartedAt() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getStartedAt());
        }
        final int _tmp_1;
        _tmp_1 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM challenge";
        return _query;
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM challenge WHERE uuid = ?";
        return _query;
      }
    };
    this.preparedStmtOfUpdateFinished = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE challenge SET completed = 1 WHERE uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ContractChallenge challenge) {
    // This check runs before any database work, so a call from the wrong context fails before the
    // transaction opens.
    db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the write back.
    db.beginTransaction();
    try {
      insertionAdapterOfContractChallenge.insert(challenge);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final String uuid) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null uuid is bound as NULL, and uuid = NULL is never true in SQL, so nothing is deleted
    // and no error is raised.
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void updateFinished(final String uuid) {
    db.assertNotSuspendingTransaction();
    // Runs UPDATE ... SET completed = 1. A row that is already completed stays at 1, and a uuid
    // that matches no row changes nothing.
    final SupportSQLiteStatement _stmt = preparedStmtOfUpdateFinished.acquire();
    int _argIndex = 1;
    // Same binding rule as delete: a null uuid is bound as NULL, which matches no row, so the
    // update affects nothing.
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfUpdateFinished.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ContractChallenge>> getAll() {
    final String _sql = "SELECT * FROM challenge";
    // No arguments are needed, so the query is acquired with zero bind slots and reused on every
    // rerun of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData observes the challenge table. After any insert, delete or update on it, call
    // runs again and the new list is emitted. The false flag means the query is not wrapped in a
    // transaction.
    return db.getInvalidationTracker().createLiveData(new String[]{"challenge"}, false, new Callable<List<ContractChallenge>>() {
      @Override
      public List<ContractChallenge> call() throws Exception {
        // The query is run directly, without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run instead of once per row. A missing
          // column throws instead of returning bad data.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfSubheadline = CursorUtil.getColumnIndexOrThrow(_cursor, "subheadline");
          final int _cursorIndexOfHtmlContent = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlContent");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSortPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "sortPosition");
          final int _cursorIndexOfAvailableTime = CursorUtil.getColumnIndexOrThrow(_cursor, "availableTime");
          final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // The list is presized to the row count. An empty table yields an empty list, not null.
          final List<ContractChallenge> _result = new ArrayList<ContractChallenge>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContractChallenge _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpSubheadline;
            _tmpSubheadline = _cursor.getString(_cursorIndexOfSubheadline);
            final String _tmpHtmlContent;
            _tmpHtmlContent = _cursor.getString(_cursorIndexOfHtmlContent);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final int _tmpSortPosition;
            _tmpSortPosition = _cursor.getInt(_cursorIndexOfSortPosition);
            final int _tmpAvailableTime;
            _tmpAvailableTime = _cursor.getInt(_cursorIndexOfAvailableTime);
            final int _tmpPoints;
            _tmpPoints = _cursor.getInt(_cursorIndexOfPoints);
            final boolean _tmpCompleted;
            final int _tmp;
            // For example, a stored 1 becomes true and 0 becomes false; any other nonzero value
            // also becomes true.
            _tmp = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp != 0;
            final String _tmpStartedAt;
            _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            // The constructor arguments must keep this order, which is the same order used for the
            // columns in the insert statement.
            _item = new ContractChallenge(_tmpUuid,_tmpTitle,_tmpSubheadline,_tmpHtmlContent,_tmpType,_tmpSortPosition,_tmpAvailableTime,_tmpPoints,_tmpCompleted,_tmpStartedAt,_tmpDeleted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The acquired query is held for as long as the LiveData may rerun it, so it is handed back
      // only when this callable is finalized, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ContractChallenge> getOneById(final String uuid) {
    // The uuid is compared with LIKE. In SQLite, % and _ in the bound value act as wildcards and
    // ASCII case is ignored, so the filter is looser than equality.
    final String _sql = "SELECT * FROM challenge WHERE uuid LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // Like getAll, this LiveData reruns on any change to the challenge table, even when the change
    // touches a different uuid.
    return db.getInvalidationTracker().createLiveData(new String[]{"challenge"}, false, new Callable<ContractChallenge>() {
      @Override
      public ContractChallenge call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfSubheadline = CursorUtil.getColumnIndexOrThrow(_cursor, "subheadline");
          final int _cursorIndexOfHtmlContent = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlContent");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfSortPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "sortPosition");
          final int _cursorIndexOfAvailableTime = CursorUtil.getColumnIndexOrThrow(_cursor, "availableTime");
          final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final ContractChallenge _result;
          // Only the first matching row is read. When nothing matches, the LiveData emits null, so
          // observers must handle a null value.
          if(_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpSubheadline;
            _tmpSubheadline = _cursor.getString(_cursorIndexOfSubheadline);
            final String _tmpHtmlContent;
            _tmpHtmlContent = _cursor.getString(_cursorIndexOfHtmlContent);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final int _tmpSortPosition;
            _tmpSortPosition = _cursor.getInt(_cursorIndexOfSortPosition);
            final int _tmpAvailableTime;
            _tmpAvailableTime = _cursor.getInt(_cursorIndexOfAvailableTime);
            final int _tmpPoints;
            _tmpPoints = _cursor.getInt(_cursorIndexOfPoints);
            final boolean _tmpCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp != 0;
            final String _tmpStartedAt;
            _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            _result = new ContractChallenge(_tmpUuid,_tmpTitle,_tmpSubheadline,_tmpHtmlContent,_tmpType,_tmpSortPosition,_tmpAvailableTime,_tmpPoints,_tmpCompleted,_tmpStartedAt,_tmpDeleted);
          } else {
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
