/*
 * Describes one row of the Room table "courses", and the same class is used as the adapter's
 * display model. @Keep stops code shrinking from renaming or removing it. The ArrayList columns
 * for lessons and questions can only be stored if the database registers type converters for them.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obvevik.changeapp.screens.module.questions.data.Question

/**
 * uuid is the primary key, so CourseDao.insert with REPLACE overwrites any existing row that has
 * the same uuid.
 */
@Entity(tableName = "courses")
@Keep
data class ContractCourse(
    @PrimaryKey val uuid: String,
    @ColumnInfo val title: String?,
    @ColumnInfo val status: String,
    @ColumnInfo val progress: Int,
    @ColumnInfo val progressIndicator: String,
    @ColumnInfo val lessons: ArrayList<String>,
    @ColumnInfo val image: String?,
    @ColumnInfo val deleted: Boolean,
    @ColumnInfo val questions: ArrayList<Question>?,
    @ColumnInfo val availableTries: Int,
    @ColumnInfo val certificateTitle: String?,
    @ColumnInfo val badge: String?,
    @ColumnInfo val certificateDownloadUrl: String?,
    @ColumnInfo val isCourseFinished: Boolean?
)
