/*
 * Holds the fields of one lesson as received, including progress counters, challenges, the
 * finished-input timestamp and optional questions.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import com.obvevik.changeapp.screens.module.questions.data.Question

/**
 * Only htmlContent and questions may be null; every other field is required.
 */
data class LessonResponse(
    var uuid: String,
    var title: String,
    var htmlContent: String?,
    var contentZip: String,
    var status: String,
    var progressCurrent: Int,
    var progressMax: Int,
    var challenges: ArrayList<String>,
    var processing: String,
    var deleted: Boolean,
    var recommendedLessons: ArrayList<String>,
    var finishedInput: Boolean,
    var finishedInputAt: String,
    var questions: ArrayList<Question>?
)
