/*
 * Implements the lesson progress DAO over a RoomDatabase. Each LessonProgress is stored as a
 * lesson uuid, an input-finished flag of 0 or 1, and its list of ChallengeState converted to text
 * by ProgressConverter. Inserts, deletes and updates run in transactions through an adapter or
 * shared statements built once in the constructor. getOneById runs its query synchronously on the
 * calling thread and turns the text back into a list with the same converter instance. A list must
 * therefore survive the converter's round trip to read back unchanged.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obvevik.changeapp.converter.TypeConverters.ProgressConverter;

import java.util.List;

public final class LessonProgressDao_Impl implements LessonProgressDao {
  private final RoomDatabase db;

  /**
   * One converter instance is used both for writing challState, in bind and updateChals, and for
   * reading it, in getOneById.
   */
  private final ProgressConverter progressConverter = new ProgressConverter();

  private final EntityInsertionAdapter<LessonProgress> insertionAdapterOfLessonProgress;

  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement preparedStmtOfUpdateChals;

  public LessonProgressDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfLessonProgress = new EntityInsertionAdapter<LessonProgress>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting progress for a lesson again removes the old conflicting row
        // instead of failing.
        return "INSERT OR REPLACE INTO `lessonProgress` (`lessonUuid`,`inputFinished`,`challState`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LessonProgress value) {
        if (value.getLessonUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLessonUuid());
        }
        final int _tmp;
        // The input-finished flag is stored as 1 for true and 0 for false; getOneById turns any
        // nonzero value back into true.
        _tmp = value.getInputFinished() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final String _tmp_1;
        // The list is turned into text before binding. If the converter returns null, the column
        // is stored as NULL.
        _tmp_1 = progressConverter.progressToString(value.getChallState());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM lessonProgress";
        return _query;
      }
    };
    this.preparedStmtOfUpdateChals = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE lessonProgress SET challState = ? WHERE lessonUuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LessonProgress lessonProgress) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapterOfLessonProgress.insert(lessonProgress);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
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
  public void updateChals(final String uuid, final List<ChallengeState> chals) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtOfUpdateChals.acquire();
    // Placeholder 1 is challState and 2 is lessonUuid, following the order in the UPDATE text.
    // Swapping the two would write the wrong values.
    int _argIndex = 1;
    final String _tmp;
    _tmp = progressConverter.progressToString(chals);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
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
      preparedStmtOfUpdateChals.release(_stmt);
    }
  }

  @Override
  public LessonProgress getOneById(final String uuid) {
    final String _sql = "SELECT * FROM lessonProgress WHERE lessonUuid LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // The check runs after binding but before the query. No transaction is opened because the
    // method only reads.
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfLessonUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonUuid");
      final int _cursorIndexOfInputFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "inputFinished");
      final int _cursorIndexOfChallState = CursorUtil.getColumnIndexOrThrow(_cursor, "challState");
      final LessonProgress _result;
      // Only the first matching row is read. With no match, the method returns null instead of
      // empty progress.
      if(_cursor.moveToFirst()) {
        final String _tmpLessonUuid;
        _tmpLessonUuid = _cursor.getString(_cursorIndexOfLessonUuid);
        final boolean _tmpInputFinished;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfInputFinished);
        _tmpInputFinished = _tmp != 0;
        final List<ChallengeState> _tmpChallState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfChallState);
        // A NULL column reaches the converter as a null string, so the converter decides what
        // list, if any, comes back.
        _tmpChallState = progressConverter.stringToProgress(_tmp_1);
        _result = new LessonProgress(_tmpLessonUuid,_tmpInputFinished,_tmpChallState);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released right after its single use, because no LiveData keeps it for reruns
      // as in the challenge reads.
      _statement.release();
    }
  }
}
