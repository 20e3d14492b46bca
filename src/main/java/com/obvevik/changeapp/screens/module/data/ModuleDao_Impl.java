package com.obvevik.changeapp.screens.module.data;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The lesson uuids are stored as one JSON text column through EntityListConverter.
 */
public final class ModuleDao_Impl implements ModuleDao {
  private final RoomDatabase __db;

  private final EntityListConverter __entityListConverter = new EntityListConverter();

  private final EntityInsertionAdapter<ModuleResponse> __insertionAdapterOfModuleResponse;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ModuleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModuleResponse = new EntityInsertionAdapter<ModuleResponse>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `module` (`uuid`,`customerUuid`,`internalName`,`title`,`status`,`progress`,`progressIndicator`,`lessons`,`image`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModuleResponse value) {
        bindString(stmt, 1, value.getUuid());
        bindString(stmt, 2, value.getCustomerUuid());
        bindString(stmt, 3, value.getInternalName());
        bindString(stmt, 4, value.getTitle());
        bindString(stmt, 5, value.getStatus());
        stmt.bindLong(6, value.getProgress());
        bindString(stmt, 7, value.getProgressIndicator());
        bindString(stmt, 8, __entityListConverter.fromList(value.getLessons()));
        bindString(stmt, 9, value.getImage());
        stmt.bindLong(10, value.getDeleted() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM module";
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
  public void insert(final ModuleResponse module) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfModuleResponse.insert(module);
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
  public LiveData<List<ModuleResponse>> getAll() {
    final String _sql = "SELECT * FROM module";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"module"}, false, new Callable<List<ModuleResponse>>() {
      @Override
      public List<ModuleResponse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ModuleResponse> _result = new ArrayList<ModuleResponse>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(new ModuleResponse(
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "customerUuid")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "internalName")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "progress")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "progressIndicator")),
                __entityListConverter.fromString(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lessons"))),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "image")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0));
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
