/*
 * Gives the whole process one shared Room database, stored as "tm-chapp-db", and one DAO accessor
 * for each table group. getDatabase builds it lazily under a class lock. When the schema version
 * changes and no migration path exists, the builder drops and recreates the tables, so stored rows
 * are lost.
 */
package com.obvevik.changeapp.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.obvevik.changeapp.auth.UserDao;
import com.obvevik.changeapp.screens.Achievement.data.RanksDao;
import com.obvevik.changeapp.screens.contact.data.ContactDao;
import com.obvevik.changeapp.screens.module.course.data.CourseDao;
import com.obvevik.changeapp.screens.module.data.ModuleDao;
import com.obvevik.changeapp.screens.module.lesson.data.LessonDao;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeDao;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao;
import com.obvevik.changeapp.screens.news.NewsDao;

/**
 * Diese Klasse ist für die Datenbank zuständig. Darin werden die DAOs aller Tabellen aufgeführt.
 * Diese Klasse implementiert einen Singleton der Datenbank für die gesamte Anwendungslaufzeit.
 *
 */
public abstract class AppDatabase extends RoomDatabase {

    /**
     * Room's builder returns the implementing class, and that class supplies every abstract
     * accessor below; callers obtain a DAO only through the instance from getDatabase.
     */
    public abstract UserDao userDao();
    public abstract ChallengeDao challengeDao();
    public abstract LessonDao lessonDao();
    public abstract CourseDao courseDao();
    public abstract ModuleDao moduleDao();
    public abstract ContactDao contactDao();
    public abstract NewsDao newsDao();
    public abstract RanksDao ranksDao();
    public abstract LessonProgressDao lessonProgressDao();


    private static AppDatabase INSTANCE;

    /**
     * Only the application context is handed to Room, so the long-lived singleton never holds on
     * to the Activity or Service that first asked for it.
     */
    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // This second check inside the lock lets two threads that both saw null on first
                // use build only one database.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "tm-chapp-db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
