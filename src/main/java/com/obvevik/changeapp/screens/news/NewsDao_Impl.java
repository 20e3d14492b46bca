/*
 * Stores and reads news rows in a RoomDatabase. insert binds eleven columns through an insertion
 * adapter, the two deletes reuse shared prepared statements, and each write runs in its own
 * transaction. getAll and getOneById return LiveData that re-query after changes to the news table
 * while observed. Both build their rows through readNews, which keeps the column mapping in one
 * place.
 */
package com.obvevik.changeapp.screens.news;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obvevik.changeapp.converter.TypeConverters.PageBuilderConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * pageBuilderContent is stored as JSON text through PageBuilderConverter, and a null one as SQL
 * NULL. The int uuid arguments are compared with the text uuid column.
 */
public final class NewsDao_Impl implements NewsDao {
  private final RoomDatabase __db;

  /**
   * Used only for non-null pageBuilderContent, in both directions: pbToString on insert and
   * stringToPb in readNews.
   */
  private final PageBuilderConverter __pageBuilderConverter = new PageBuilderConverter();

  private final EntityInsertionAdapter<NewsResponse> __insertionAdapterOfNewsResponse;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public NewsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNewsResponse = new EntityInsertionAdapter<NewsResponse>(__db) {
      @Override
      public String createQuery() {
        // Placeholder indices follow this column list, from 1 for uuid to 11 for validTo. A row
        // with a conflicting key is replaced.
        return "INSERT OR REPLACE INTO `news` (`uuid`,`title`,`subheadline`,`teaser`,`htmlContent`,`pageBuilderContent`,`deleted`,`image`,`eventDate`,`validFrom`,`validTo`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NewsResponse value) {
        bindString(stmt, 1, value.getUuid());
        bindString(stmt, 2, value.getTitle());
        bindString(stmt, 3, value.getSubheadline());
        bindString(stmt, 4, value.getTeaser());
        bindString(stmt, 5, value.getHtmlContent());
        // The check runs before the converter, so pbToString only ever receives a present value.
        bindString(stmt, 6, value.getPageBuilderContent() == null ? null : __pageBuilderConverter.pbToString(value.getPageBuilderContent()));
        stmt.bindLong(7, value.getDeleted() ? 1 : 0);
        bindString(stmt, 8, value.getImage());
        bindString(stmt, 9, value.getEventDate());
        bindString(stmt, 10, value.getValidFrom());
        bindString(stmt, 11, value.getValidTo());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM news";
        return _query;
      }
    };
    // Shared between calls of delete, and each call binds its own uuid before running it.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM news WHERE uuid = ?";
        return _query;
      }
    };
  }

  /**
   * Text columns may be null, and the statement's bindString takes no null, so a null value goes
   * to bindNull.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final NewsResponse news) {
    __db.assertNotSuspendingTransaction();
    // Commits only when insert returns normally. If insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNewsResponse.insert(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement returns to the pool even on failure.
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
  public void delete(final int uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindLong(1, uuid);
    __db.beginTransaction();
    try {
      // The number of deleted rows is ignored, so an unknown uuid deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<NewsResponse>> getAll() {
    final String _sql = "SELECT * FROM news";
    // No arguments. The pooled query is held until the callable is finalized, since every refresh
    // re-runs it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the news table outside a transaction. While observed, the callable runs off the main
    // thread and runs again after writes to news.
    return __db.getInvalidationTracker().createLiveData(new String[]{"news"}, false, new Callable<List<NewsResponse>>() {
      @Override
      public List<NewsResponse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table gives an empty list, never null.
          final List<NewsResponse> _result = new ArrayList<NewsResponse>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(readNews(_cursor));
          }
          return _result;
        } finally {
          // Closed in finally, even if readNews throws for a missing column.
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
  public LiveData<NewsResponse> getOneById(final int uuid) {
    final String _sql = "SELECT * FROM news WHERE uuid = ?";
    // One argument slot, bound once here, so every refresh of this LiveData asks for the same
    // uuid.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, uuid);
    return __db.getInvalidationTracker().createLiveData(new String[]{"news"}, false, new Callable<NewsResponse>() {
      @Override
      public NewsResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // No matching row gives null, so observers see null after the news is deleted. With
          // several matches, only the first is read.
          return _cursor.moveToFirst() ? readNews(_cursor) : null;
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

  /**
   * Maps the cursor's current row. Columns are looked up by name, so the column order of SELECT *
   * does not matter, but the argument order must match NewsResponse's constructor.
   */
  private NewsResponse readNews(Cursor _cursor) {
    // Read first so that a NULL column can skip the converter and give null.
    final String _tmpPageBuilderContent = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "pageBuilderContent"));
    return new NewsResponse(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "subheadline")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "teaser")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "htmlContent")),
        _tmpPageBuilderContent == null ? null : __pageBuilderConverter.stringToPb(_tmpPageBuilderContent),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "image")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "validTo")));
  }
}
