/*
 * Fetches update information for a major, minor and patch version and exposes the outcome as
 * LiveData holding loading, success or error states. getInfo subscribes on the io scheduler and
 * posts each state, and onCleared drops the subscription when the ViewModel goes away.
 */
package com.obvevik.changeapp.screens.splash.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.data.v2.StateResponse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SplashViewModel: ViewModel() {

    private val disposable = CompositeDisposable()
    private val updateModel: MutableLiveData<StateResponse<UpdateResponse>> = MutableLiveData()

    fun getUpdate(): LiveData<StateResponse<UpdateResponse>> { return this.updateModel }

    fun getInfo(major: Int, minor: Int, patch: Int) {
        disposable.add(
                AuthService.service.checkUpdateInfo(major, minor, patch)
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            // Uses postValue rather than setValue because this callback and the
                            // ones below run on an io thread, not the main thread.
                            updateModel.postValue(StateResponse.loading())
                        }
                        .subscribe(
                                {
                                    // A response with a null body is reported as an error with no
                                    // throwable.
                                    it?.body()?.apply {
                                        updateModel.postValue(StateResponse.success(this))
                                    } ?: run {
                                        updateModel.postValue(StateResponse.error(null))
                                    }
                                },
                                {
                                    updateModel.postValue(StateResponse.error(it))
                                }
                        )
        )
    }

    override fun onCleared() {
        // Clearing disposes a request still in flight, so it posts no further states.
        disposable.clear()
    }
}
