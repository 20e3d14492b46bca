/*
 * Keeps one UserAnswer record per question id for a course or lesson, fills a record from a row's
 * picks, and sends lists of records to the server. initialize has to run first, because
 * updateUserAnswer only changes records already in the list and ignores unknown question ids.
 */
package com.obvevik.changeapp.screens.module.questions.data

import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.course.data.ContractCourse
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Date

class QuestionsViewModel: ViewModel() {

    val userAnswers = ArrayList<UserAnswer>()

    private val disposable = CompositeDisposable()
    var courseMeta: ContractCourse? = null

    /**
     * Clears earlier records. Duplicate ids produce duplicate records, and only the first of them
     * is ever updated.
     */
    fun initialize(qUids: List<String>, courseId: String? = null, lessonId: String? = null) {
        userAnswers.clear()
        qUids.forEach {
            userAnswers.add(UserAnswer(
                question = it,
                course = courseId,
                lesson = lessonId
            ))
        }
    }

    fun updateUserAnswer(question: Question?, answerMap : Map<String, Boolean>) {
        question ?: return
        userAnswers.firstOrNull { it.question == question.uuid }?.let {
            // A map with no checked answer resets the record to unanswered.
            if (!answerMap.containsValue(true)) {
                it.userAnswerCorrect = null
                it.finishedAt = null
                it.answers = null
            } else {
                val correctAnswerMap = question.answers?.associate { it.uuid to it.correct }
                // The record is correct only when every key's pick matches that answer's correct
                // flag. A key missing from the question counts as not correct. For example, {a:
                // true, b: false}, where a is correct and b is not, gives true.
                it.userAnswerCorrect = !answerMap.keys
                    .map { uuid -> (answerMap[uuid] ?: false) == (correctAnswerMap?.get(uuid) ?: false) }
                    .contains(false)
                it.finishedAt = DateConverter.toSimpleString(Date())
                it.answers = answerMap.entries.map {
                    AnswerSelection(
                        answer = it.key,
                        selected = it.value
                    )
                }
            }
        }

    }

    /**
     * Runs the upload on the io scheduler and keeps its subscription in the CompositeDisposable.
     */
    fun sendAnswers(answers: List<UserAnswer>) {
        disposable.add(
            RetroClient.getInstance().sendUserAnswers(answers)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { result ->
                    result?.isSuccessful
                },{ error ->
                    error.localizedMessage
                }
            )
        )
    }
}
