/*
 * Implements RanksDao on Room. Inserts go through an EntityInsertionAdapter that binds one
 * ScoreRankDetails to an INSERT OR REPLACE statement, and the delete reuses one
 * SharedSQLiteStatement; each write runs in its own transaction. getAll wraps its query in a
 * LiveData from Room's invalidation tracker, which runs the query again whenever the ranks table
 * is reported changed. Rows are read back column by column by name, and levelMinPoints goes
 * through the same converter class in both directions.
 */
package com.obvevik.changeapp.screens.Achievement.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obvevik.changeapp.converter.TypeConverters.LevelMinPointsConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * levelMinPoints is stored as one JSON text column through LevelMinPointsConverter.
 */
public final class RanksDao_Impl implements RanksDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScoreRankDetails> __insertionAdapterOfScoreRankDetails;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Both statement holders are created once per DAO instance and reused by every later insert and
   * deleteAll call.
   */
  public RanksDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScoreRankDetails = new EntityInsertionAdapter<ScoreRankDetails>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match the bind indexes 1 to 5 below; with REPLACE, a rank
        // whose key already exists overwrites the stored row instead of failing.
        return "INSERT OR REPLACE INTO `ranks` (`uuid`,`title`,`minPoints`,`maxPoints`,`levelMinPoints`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScoreRankDetails value) {
        bindString(stmt, 1, value.getUuid());
        bindString(stmt, 2, value.getTitle());
        // minPoints and maxPoints are bound as longs, and getAll reads them back with getInt.
        stmt.bindLong(3, value.getMinPoints());
        stmt.bindLong(4, value.getMaxPoints());
        bindString(stmt, 5, LevelMinPointsConverter.levelMinPoints(value.getLevelMinPoints()));
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ranks";
        return _query;
      }
    };
  }

  /**
   * Null strings go through bindNull, so the column stores SQL NULL rather than text.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final ScoreRankDetails rank) {
    // Throws if a suspending (coroutine) transaction is open on this thread, because this write
    // runs blocking on the caller.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScoreRankDetails.insert(rank);
      // Without this mark endTransaction rolls back, so an insert that throws leaves the table
      // unchanged.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, so the next
    // caller can reuse it even when the delete throws.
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
  public LiveData<List<ScoreRankDetails>> getAll() {
    final String _sql = "SELECT * FROM ranks";
    // The query has no arguments, hence 0 bind slots; the statement lives as long as the returned
    // LiveData and is released in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false means the query is not wrapped in a transaction; the callable runs again each time
    // the ranks table changes while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ranks"}, false, new Callable<List<ScoreRankDetails>>() {
      @Override
      public List<ScoreRankDetails> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count; an empty table yields an empty list, not null.
          final List<ScoreRankDetails> _result = new ArrayList<ScoreRankDetails>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Columns are looked up by name, so a missing column throws instead of reading the
            // wrong one.
            _result.add(new ScoreRankDetails(
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "minPoints")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "maxPoints")),
                LevelMinPointsConverter.levelMinPoints(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "levelMinPoints")))));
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
