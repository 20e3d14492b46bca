package com.obvevik.changeapp.screens.module.course.data;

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
 * lessons and questions are stored as JSON text columns through the converters; a null
 * isCourseFinished is stored as SQL NULL.
 */
public final class CourseDao_Impl implements CourseDao {
  private final RoomDatabase __db;

  private final EntityListConverter __entityListConverter = new EntityListConverter();

  private final QuestionsConverter __questionsConverter = new QuestionsConverter();

  private final EntityInsertionAdapter<ContractCourse> __insertionAdapterOfContractCourse;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public CourseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContractCourse = new EntityInsertionAdapter<ContractCourse>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `courses` (`uuid`,`title`,`status`,`progress`,`progressIndicator`,`lessons`,`image`,`deleted`,`questions`,`availableTries`,`certificateTitle`,`badge`,`certificateDownloadUrl`,`isCourseFinished`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContractCourse value) {
        bindString(stmt, 1, value.getUuid());
        bindString(stmt, 2, value.getTitle());
        bindString(stmt, 3, value.getStatus());
        stmt.bindLong(4, value.getProgress());
        bindString(stmt, 5, value.getProgressIndicator());
        bindString(stmt, 6, __entityListConverter.fromList(value.getLessons()));
        bindString(stmt, 7, value.getImage());
        stmt.bindLong(8, value.getDeleted() ? 1 : 0);
        bindString(stmt, 9, __questionsConverter.questionsToString(value.getQuestions()));
        stmt.bindLong(10, value.getAvailableTries());
        bindString(stmt, 11, value.getCertificateTitle());
        bindString(stmt, 12, value.getBadge());
        bindString(stmt, 13, value.getCertificateDownloadUrl());
        final Boolean _tmp = value.isCourseFinished();
        if (_tmp == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp ? 1 : 0);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM courses";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM courses WHERE uuid = ?";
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
  public void insert(final ContractCourse course) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContractCourse.insert(course);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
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
  public void delete(final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    bindString(_stmt, 1, uuid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ContractCourse>> getAll() {
    final String _sql = "SELECT * from courses ORDER BY uuid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"courses"}, false, new Callable<List<ContractCourse>>() {
      @Override
      public List<ContractCourse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ContractCourse> _result = new ArrayList<ContractCourse>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(readCourse(_cursor));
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

  @Override
  public LiveData<ContractCourse> getOneById(final String uuid) {
    final String _sql = "select * from courses where uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (uuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uuid);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"courses"}, false, new Callable<ContractCourse>() {
      @Override
      public ContractCourse call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only the first matching row is mapped; with no match the LiveData emits null.
          return _cursor.moveToFirst() ? readCourse(_cursor) : null;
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

  private ContractCourse readCourse(Cursor _cursor) {
    final int _cursorIndexOfIsCourseFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "isCourseFinished");
    final Boolean _tmpIsCourseFinished;
    if (_cursor.isNull(_cursorIndexOfIsCourseFinished)) {
      _tmpIsCourseFinished = null;
    } else {
      _tmpIsCourseFinished = _cursor.getInt(_cursorIndexOfIsCourseFinished) != 0;
    }
    return new ContractCourse(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "progress")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "progressIndicator")),
        __entityListConverter.fromString(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lessons"))),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "image")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0,
        __questionsConverter.stringToQuestions(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "questions"))),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "availableTries")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "certificateTitle")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "badge")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "certificateDownloadUrl")),
        _tmpIsCourseFinished);
  }
}
