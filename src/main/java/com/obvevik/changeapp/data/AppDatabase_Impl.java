/*
 * Implements the Room database with nine tables and hands out one DAO object per DAO type.
 * createOpenHelper installs a RoomOpenHelper delegate whose createAllTables and dropAllTables run
 * CREATE_QUERIES and TABLES, and then gets the SQLite helper from the configured factory. onOpen
 * stores the database and starts the invalidation tracker, which watches the same TABLES list.
 * clearAllTables empties every table in one transaction, off the main thread. Each DAO getter is
 * synchronized and builds its implementation on the first call, so later calls get the same
 * object.
 */
package com.obvevik.changeapp.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.obvevik.changeapp.auth.UserDao;
import com.obvevik.changeapp.auth.UserDao_Impl;
import com.obvevik.changeapp.screens.Achievement.data.RanksDao;
import com.obvevik.changeapp.screens.Achievement.data.RanksDao_Impl;
import com.obvevik.changeapp.screens.contact.data.ContactDao;
import com.obvevik.changeapp.screens.contact.data.ContactDao_Impl;
import com.obvevik.changeapp.screens.module.course.data.CourseDao;
import com.obvevik.changeapp.screens.module.course.data.CourseDao_Impl;
import com.obvevik.changeapp.screens.module.data.ModuleDao;
import com.obvevik.changeapp.screens.module.data.ModuleDao_Impl;
import com.obvevik.changeapp.screens.module.lesson.data.LessonDao;
import com.obvevik.changeapp.screens.module.lesson.data.LessonDao_Impl;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeDao;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeDao_Impl;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao_Impl;
import com.obvevik.changeapp.screens.news.NewsDao;
import com.obvevik.changeapp.screens.news.NewsDao_Impl;

/**
 * Room loads this class by name from Room.databaseBuilder(..., AppDatabase.class, ...).build().
 * The tables are the ones the DAO implementations query.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * One ordered list shared by drop, clear and the invalidation tracker. A table created in
   * CREATE_QUERIES but missing here would never be dropped, cleared or tracked.
   */
  private static final String[] TABLES = {"user", "challenge", "lessonProgress", "lesson", "courses", "module", "contact", "news", "ranks"};

  /**
   * IF NOT EXISTS lets each statement run when the table is already there. contact's uuid key is
   * INTEGER while every other uuid key is TEXT, and courses.isCourseFinished is the only INTEGER
   * column that allows null.
   */
  private static final String[] CREATE_QUERIES = {
      "CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER NOT NULL, `lastName` TEXT, `firstName` TEXT, `emailAddress` TEXT, `enabled` INTEGER NOT NULL, `pseudonym` TEXT, `anonymous` INTEGER NOT NULL, `achievementPoints` INTEGER NOT NULL, `numberOfComments` INTEGER NOT NULL, `image` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `challenge` (`uuid` TEXT NOT NULL, `title` TEXT, `subheadline` TEXT, `htmlContent` TEXT, `type` TEXT, `sortPosition` INTEGER NOT NULL, `availableTime` INTEGER NOT NULL, `points` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `startedAt` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `lessonProgress` (`lessonUuid` TEXT NOT NULL, `inputFinished` INTEGER NOT NULL, `challState` TEXT, PRIMARY KEY(`lessonUuid`))",
      "CREATE TABLE IF NOT EXISTS `lesson` (`uuid` TEXT NOT NULL, `title` TEXT, `htmlContent` TEXT, `contentZip` TEXT, `status` TEXT, `progressCurrent` INTEGER NOT NULL, `progressMax` INTEGER NOT NULL, `challenges` TEXT, `processing` TEXT, `deleted` INTEGER NOT NULL, `recommendedLessons` TEXT, `finishedInput` INTEGER NOT NULL, `finishedInputAt` TEXT, `questions` TEXT, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `courses` (`uuid` TEXT NOT NULL, `title` TEXT, `status` TEXT, `progress` INTEGER NOT NULL, `progressIndicator` TEXT, `lessons` TEXT, `image` TEXT, `deleted` INTEGER NOT NULL, `questions` TEXT, `availableTries` INTEGER NOT NULL, `certificateTitle` TEXT, `badge` TEXT, `certificateDownloadUrl` TEXT, `isCourseFinished` INTEGER, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `module` (`uuid` TEXT NOT NULL, `customerUuid` TEXT, `internalName` TEXT, `title` TEXT, `status` TEXT, `progress` INTEGER NOT NULL, `progressIndicator` TEXT, `lessons` TEXT, `image` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `contact` (`uuid` INTEGER NOT NULL, `lastName` TEXT, `firstName` TEXT, `emailAddress` TEXT, `pseudonym` TEXT, `anonymous` INTEGER NOT NULL, `currentModuleTitle` TEXT, `achievementPoints` INTEGER NOT NULL, `numberOfComments` INTEGER NOT NULL, `image` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `news` (`uuid` TEXT NOT NULL, `title` TEXT, `subheadline` TEXT, `teaser` TEXT, `htmlContent` TEXT, `pageBuilderContent` TEXT, `deleted` INTEGER NOT NULL, `image` TEXT, `eventDate` TEXT, `validFrom` TEXT, `validTo` TEXT, PRIMARY KEY(`uuid`))",
      "CREATE TABLE IF NOT EXISTS `ranks` (`uuid` TEXT NOT NULL, `title` TEXT, `minPoints` INTEGER NOT NULL, `maxPoints` INTEGER NOT NULL, `levelMinPoints` TEXT, PRIMARY KEY(`uuid`))"
  };

  /**
   * Each DAO field stays null until its getter first runs, and it is only read and written under
   * the instance lock the synchronized getters take.
   */
  private UserDao _userDao;
  private ChallengeDao _challengeDao;
  private LessonDao _lessonDao;
  private CourseDao _courseDao;
  private ModuleDao _moduleDao;
  private ContactDao _contactDao;
  private NewsDao _newsDao;
  private RanksDao _ranksDao;
  private LessonProgressDao _lessonProgressDao;

  /**
   * Called by Room while the database is built; the helper it returns does not open the file until
   * a database is first requested from it.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // A new version number or identity hash makes fallbackToDestructiveMigration drop and
    // recreate every table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs for a new database file, and again after dropAllTables when a destructive migration
      // rebuilds the schema.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (String _query : CREATE_QUERIES) {
          _db.execSQL(_query);
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The CREATE statements declare no foreign keys, so the drop order doesn't matter.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the builder, and it is null when none were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first, so that the tracker setup and the callbacks below can use the open
        // database through this instance.
        mDatabase = _db;
        // Without this, observers registered on the tracker are not told about writes to the
        // tables in TABLES.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "4f0d7c2b9a1e6b3c8d5e7f9a0b1c2d3e", "6a8b0c2d4e6f8a0b2c4d6e8f0a2b4c6d");
    // The name comes from the builder, and with no name SupportSQLiteOpenHelper opens an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so another SQLite implementation can be plugged in
    // without touching this class.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker knows tables only by these exact names, so they must match the CREATE
    // statements.
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since deleting every row can block for a long time.
    super.assertNotMainThread();
    // Opens the database if needed, which runs createAllTables the first time the file is created.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any DELETE fails, endTransaction runs without setTransactionSuccessful and rolls back,
      // leaving every table unchanged.
      super.beginTransaction();
      for (String _table : TABLES) {
        // DELETE removes the rows but keeps the schema; the table names come from the constant
        // list.
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public synchronized UserDao userDao() {
    // Example: two threads calling userDao() at once are serialized by the lock, so only one
    // UserDao_Impl is built and both threads get it.
    if (_userDao == null) _userDao = new UserDao_Impl(this);
    return _userDao;
  }

  @Override
  public synchronized ChallengeDao challengeDao() {
    if (_challengeDao == null) _challengeDao = new ChallengeDao_Impl(this);
    return _challengeDao;
  }

  @Override
  public synchronized LessonDao lessonDao() {
    if (_lessonDao == null) _lessonDao = new LessonDao_Impl(this);
    return _lessonDao;
  }

  @Override
  public synchronized CourseDao courseDao() {
    if (_courseDao == null) _courseDao = new CourseDao_Impl(this);
    return _courseDao;
  }

  @Override
  public synchronized ModuleDao moduleDao() {
    if (_moduleDao == null) _moduleDao = new ModuleDao_Impl(this);
    return _moduleDao;
  }

  @Override
  public synchronized ContactDao contactDao() {
    if (_contactDao == null) _contactDao = new ContactDao_Impl(this);
    return _contactDao;
  }

  @Override
  public synchronized NewsDao newsDao() {
    if (_newsDao == null) _newsDao = new NewsDao_Impl(this);
    return _newsDao;
  }

  @Override
  public synchronized RanksDao ranksDao() {
    if (_ranksDao == null) _ranksDao = new RanksDao_Impl(this);
    return _ranksDao;
  }

  @Override
  public synchronized LessonProgressDao lessonProgressDao() {
    if (_lessonProgressDao == null) _lessonProgressDao = new LessonProgressDao_Impl(this);
    return _lessonProgressDao;
  }
}
