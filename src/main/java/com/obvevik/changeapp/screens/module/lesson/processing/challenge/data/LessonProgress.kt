/*
 * One Room row per lesson, holding whether input is finished and the done flag of each challenge.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room can store the challState list only through a type converter.
 */
@Entity(tableName = "tb_lesson_progress")
data class LessonProgress(
  @PrimaryKey
  @ColumnInfo(name = "lessonUuid")
  val lessonUuid: String,
  @ColumnInfo(name = "inputFinished")
  val inputFinished: Boolean,
  @ColumnInfo(name = "challStates")
  var challState: List<ChallengeState>
)
