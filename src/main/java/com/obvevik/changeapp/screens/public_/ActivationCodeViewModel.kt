/*
 * Redeems an activation code through AuthService on an IO thread and publishes the outcome in
 * LiveData as a BrandingModel. A 200 response with a body yields code 200 with the customer and
 * both push keys. Any other status, an empty body or a stream error yields code 404 with nulls.
 */
package com.obvevik.changeapp.screens.public_

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvevik.changeapp.auth.AuthService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class ActivationCodeViewModel : ViewModel() {
    /**
     * Holds the request subscription so onCleared can cancel it when the ViewModel ends.
     */
    private val disposable = CompositeDisposable()
    private val brandingModel = MutableLiveData<BrandingModel>()

    /**
     * Read-only view for observers; only this class posts values.
     */
    val brandingInfo: LiveData<BrandingModel>
        get() = brandingModel

    fun redeemCode(code: String) {
        disposable.add(AuthService.getService().redeemActivationCode(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.body() != null && response.code() == 200) {
                    // string() consumes the response body, so it is read once into a local.
                    val string = response.body()!!.string()
                    val type = object : TypeToken<BrandingResponse>() {}.type

                    // Gson maps the body's customer and pushKeys fields onto BrandingResponse.
                    val r: BrandingResponse = Gson().fromJson(JSONObject(string).toString(), type)

                    brandingModel.postValue(
                        BrandingModel(
                            200,
                            r.customer,
                            r.pushKeys.android,
                            r.pushKeys.ios
                        )
                    )
                } else {
                    // A non-200 status or a missing body is reported as 404, whatever the real
                    // status was.
                    brandingModel.postValue(BrandingModel(404, null, null, null))

                }
            }, {
                // Network and other stream errors are reported the same way as a rejected code.
                brandingModel.postValue(BrandingModel(404, null, null, null))
            })
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }
}
