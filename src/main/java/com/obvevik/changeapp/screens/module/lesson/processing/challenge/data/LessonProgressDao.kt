/*
 * Room queries for lesson progress; none returns LiveData, so each runs on the caller's thread.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LessonProgressDao {
  @Query("SELECT * FROM tb_lesson_progress WHERE lessonUuid=:uuid LIMIT 1")
  fun getOneById(uuid: String): LessonProgress?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(lessonProgress: LessonProgress)

  /**
   * Changes only challStates, and does nothing when no row has that lessonUuid.
   */
  @Query("UPDATE tb_lesson_progress SET challStates=:chals WHERE lessonUuid=:uuid")
  fun updateChals(uuid: String, chals: List<ChallengeState>)

  @Query("DELETE FROM tb_lesson_progress")
  fun deleteAll()
}
