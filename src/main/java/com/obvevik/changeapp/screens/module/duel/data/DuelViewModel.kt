/*
 * Loads quiz topics and a question pool from the server and records the player's answer to the
 * current duel question. fetchQuizData fills the pool off the main thread. decideQuestionSet or
 * applyQuestionSet then publish a question set through the LiveData returned by getQuestions. A
 * single DuelUserAnswer is created lazily and rewritten for each answered question.
 */
package com.obvevik.changeapp.screens.module.duel.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.questions.data.AnswerSelection

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class DuelViewModel : ViewModel() {
    private val disposable = CompositeDisposable()
    private val topicsModel = MutableLiveData<List<Topic>>()
    private val questionsModel = MutableLiveData<List<DuelQuestion>>()
    private val questionSetModel = MutableLiveData<List<DuelQuestion>>()

    var current: CombinedQuiz? = null

    /**
     * Null only when no game is set; a roundIndex outside rounds throws.
     */
    val currentRound: QuizRound?
        get() = current?.let { it.rounds[it.roundIndex] }

    fun getTopics(): LiveData<List<Topic>> = topicsModel
    fun getQuestions(): LiveData<List<DuelQuestion>> = questionSetModel

    fun fetchQuizData() {
        disposable.add(
            RetroClient.getInstance().getQuizData(
                "${ChApp.getInstance().resources.getString(R.string.api_base_endpoint_url)}quiz"
            )
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        it?.let {
                            // postValue is used because this runs on an IO thread; a response
                            // without a body changes nothing.
                            it.body()?.let { data ->
                                topicsModel.postValue(data.quizTopics)
                                questionsModel.postValue(data.questions)
                            }
                        }
                    }, {
                        // Failures are only logged, leaving the topics and the pool as they were.
                        Timber.e(it.localizedMessage)
                    }
                )
        )
    }

    fun decideQuestionSet(topicId: String): LiveData<List<DuelQuestion>> {
        // Each pool emission draws up to three random matching questions, fewer if fewer match,
        // and writes them into the shared questionSetModel that is returned.
        return Transformations.switchMap(questionsModel) { questions ->
            with(questions.filter { question ->  question.quizTopics.contains(topicId) }.shuffled().take(3)) {
                questionSetModel.value = this
                questionSetModel
            }
        }
    }

    fun applyQuestionSet() {
        // Replaces any drawn set with the current round's questions, or with null when no game is
        // set.
        questionSetModel.postValue(currentRound?.questions)
    }

    var userAnswer: DuelUserAnswer? = null
    var currQuestion: DuelQuestion = DuelQuestion()

    fun initCurrentQuestion(question: DuelQuestion) {
        currQuestion = question
        // Created once; later questions reuse it, and only updateUserAnswers rewrites its question
        // field.
        if (userAnswer == null) {
            userAnswer = DuelUserAnswer(
                question = question.uuid,
            )
        }
    }

    fun updateUserAnswers(question: DuelQuestion, answerMap: Map<String, Boolean>) {
        initCurrentQuestion(question)

        val correctAnswers = question.answers.associate { it.uuid to it.correct }
        // each selection must match the correct flag of the answer with the same uuid
        val selectionResult = answerMap.keys.map { key ->
            answerMap[key] ?: false == correctAnswers[key] ?: false
        }
        userAnswer?.question = question.uuid
        userAnswer?.answers = answerMap.map { entry -> AnswerSelection(entry.key, entry.value) }
        // Example: a is correct, b is wrong, and the map {a: true, b: true} gives [true, false],
        // so the answer is wrong. An empty map has no mismatch and counts as correct.
        userAnswer?.userAnswerCorrect = !selectionResult.contains(false)
    }

    fun setCurrentQuestionWrong() {
        // Has no effect until initCurrentQuestion has set a question.
        if (currQuestion.uuid.isNotEmpty()) {
            userAnswer?.answers = ArrayList()
            userAnswer?.userAnswerCorrect = false
        }
    }
}
