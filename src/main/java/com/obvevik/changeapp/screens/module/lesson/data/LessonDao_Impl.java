/*
 * Runs LessonDao's queries against a RoomDatabase. Writes go through one insertion adapter and two
 * reusable prepared statements, and each write runs in its own transaction. getAll returns a
 * LiveData that the invalidation tracker refreshes after changes to the lesson table. The two
 * converters turn the list and question fields into text on insert and back into objects on read.
 */
package com.obvevik.changeapp.screens.module.lesson.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obvevik.changeapp.converter.TypeConverters.EntityListConverter;
import com.obvevik.changeapp.converter.TypeConverters.QuestionsConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The uuid lists and the questions are stored as JSON text columns through the converters.
 */
public final class LessonDao_Impl implements LessonDao {
  private final RoomDatabase __db;

  /**
   * One converter instance serves both directions: fromList on insert and fromString when reading
   * challenges and recommendedLessons.
   */
  private final EntityListConverter __entityListConverter = new EntityListConverter();

  /**
   * questionsToString writes and stringToQuestions reads the same column, so both must use one
   * text format.
   */
  private final QuestionsConverter __questionsConverter = new QuestionsConverter();

  private final EntityInsertionAdapter<LessonResponse> __insertionAdapterOfLessonResponse;

  /**
   * Hands out one compiled statement at a time, so each acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateLessonFinished;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LessonDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLessonResponse = new EntityInsertionAdapter<LessonResponse>(__db) {
      @Override
      public String createQuery() {
        // This column order fixes the placeholder indices that bind uses, from 1 for uuid to 14
        // for questions.
        return "INSERT OR REPLACE INTO `lesson` (`uuid`,`title`,`htmlContent`,`contentZip`,`status`,`progressCurrent`,`progressMax`,`challenges`,`processing`,`deleted`,`recommendedLessons`,`finishedInput`,`finishedInputAt`,`questions`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LessonResponse value) {
        // Nullable text goes through bindString below, so a null getter result is stored as SQL
        // NULL.
        bindString(stmt, 1, value.getUuid());
        bindString(stmt, 2, value.getTitle());
        bindString(stmt, 3, value.getHtmlContent());
        bindString(stmt, 4, value.getContentZip());
        bindString(stmt, 5, value.getStatus());
        stmt.bindLong(6, value.getProgressCurrent());
        stmt.bindLong(7, value.getProgressMax());
        // The converter's text for the list is stored, and a null return becomes NULL.
        bindString(stmt, 8, __entityListConverter.fromList(value.getChallenges()));
        bindString(stmt, 9, value.getProcessing());
        // Booleans are stored as 1 or 0, and getAll reads any nonzero value as true.
        stmt.bindLong(10, value.getDeleted() ? 1 : 0);
        bindString(stmt, 11, __entityListConverter.fromList(value.getRecommendedLessons()));
        stmt.bindLong(12, value.getFinishedInput() ? 1 : 0);
        bindString(stmt, 13, value.getFinishedInputAt());
        bindString(stmt, 14, __questionsConverter.questionsToString(value.getQuestions()));
      }
    };
    this.__preparedStmtOfUpdateLessonFinished = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // date is placeholder 1 and lessonId placeholder 2.
        final String _query = "UPDATE lesson SET finishedInput = 1, finishedInputAt = ? WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM lesson";
        return _query;
      }
    };
  }

  /**
   * The statement's bindString takes no null, so null goes to bindNull. For example, a lesson with
   * no finishedInputAt leaves column 13 NULL.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final LessonResponse lesson) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if insert returns, so endTransaction commits. If
    // insert throws, that call is skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLessonResponse.insert(lesson);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLessonFinished(final String lessonId, final String date) {
    __db.assertNotSuspendingTransaction();
    // Taken from the shared pool before the transaction and given back in finally after
    // endTransaction, so a failed update still releases it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLessonFinished.acquire();
    bindString(_stmt, 1, date);
    bindString(_stmt, 2, lessonId);
    __db.beginTransaction();
    try {
      // The count of changed rows is dropped, so a lessonId with no row changes nothing and raises
      // no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLessonFinished.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
  public LiveData<List<LessonResponse>> getAll() {
    final String _sql = "SELECT * FROM lesson";
    // A pooled query with no arguments. It is held until the callable is finalized, because the
    // LiveData re-runs it on each refresh.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the lesson table outside a transaction. While the LiveData is observed, the callable
    // runs off the main thread and runs again after writes to lesson.
    return __db.getInvalidationTracker().createLiveData(new String[]{"lesson"}, false, new Callable<List<LessonResponse>>() {
      @Override
      public List<LessonResponse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sized from the row count, so an empty table yields an empty list rather than null.
          final List<LessonResponse> _result = new ArrayList<LessonResponse>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Arguments are positional and must follow LessonResponse's constructor order. Each
            // column is found by name, and getColumnIndexOrThrow throws if one is missing.
            _result.add(new LessonResponse(
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "htmlContent")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "contentZip")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "progressCurrent")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "progressMax")),
                __entityListConverter.fromString(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "challenges"))),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "processing")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0,
                __entityListConverter.fromString(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedLessons"))),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "finishedInput")) != 0,
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "finishedInputAt")),
                __questionsConverter.stringToQuestions(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "questions")))));
          }
          return _result;
        } finally {
          // Closed in finally, also when a converter throws while reading a row.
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
