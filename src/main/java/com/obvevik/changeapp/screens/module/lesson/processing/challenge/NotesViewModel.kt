/*
 * Holds the notes of one challenge for the UI and loads them through RetroClient on the io
 * scheduler. setChallenge must come first, because every request uses the uuid it stores. A
 * successful addNote triggers a new fetch, while deleteNote does not. Every subscription joins one
 * CompositeDisposable, which is disposed when the ViewModel is cleared.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.Note

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NotesViewModel : ViewModel() {

    /**
     * Stays null until setChallenge is called, and fetchNotes and addNote pass it on unchanged.
     */
    private var challengeUuid: String? = null

    /**
     * A read-only view of notesModel, so observers cannot push values themselves.
     */
    val notes: LiveData<List<Note>>
        get() = notesModel

    private val notesModel = MutableLiveData<List<Note>>()
    private val disposable = CompositeDisposable()

    fun setChallenge(uuid: String) {
        challengeUuid = uuid
        fetchNotes()
    }

    private fun fetchNotes() {
        // A failed request becomes an empty list, and notes flagged deleted are removed. postValue
        // is used because the result arrives on an io thread.
        disposable.add(
            RetroClient.getInstance().getNotesByChallenge(challengeUuid)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .onErrorReturn { arrayListOf() }
                .map { notes -> notes.filter { !it.deleted } }
                .subscribe { notesModel.postValue(it) }
        )
    }

    fun addNote(text: String, challengeTitle: String?) {
        disposable.add(
            RetroClient.getInstance().addNote(text, challengeUuid)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The list is reloaded from the server after a successful add, and the tracker
                    // receives "" when there is no title. Errors are ignored.
                    fetchNotes()
                    ChappTracker.trackNewChallengeNote(challengeTitle ?: "")
                }, { })
        )
    }

    fun deleteNote(uuid: String) {
        // The notes LiveData is not refreshed after a delete. NotesAdapter.removeAt drops the row
        // locally before its callback leads here.
        disposable.add(
            RetroClient.getInstance().deleteNote(uuid)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any request still running, so no result is posted after the ViewModel is
        // cleared.
        disposable.dispose()
    }
}
