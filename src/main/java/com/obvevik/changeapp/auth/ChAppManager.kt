/*
 * Keeps the signed-in user in a process-wide singleton, backed by a local database DAO and remote
 * calls made through Retrofit. At init it opens the database and observes the DAO's user list for
 * the life of the process, so a stored row becomes currentUser and sets isInitialized to true.
 * Network methods enqueue asynchronous calls. Those that fetch a user convert the reply, post it
 * to the shared data holder, set currentUser, write it through the DAO on a background thread and
 * mark the manager initialized. Login and JWT results are not returned; they are posted into
 * AuthService's LiveData holders, which callers observe instead.
 */
package com.obvevik.changeapp.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.converter.ApiUserConverter
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.aboutme.data.ContractUser
import com.obvevik.changeapp.screens.aboutme.data.UpdateProfileResponse
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge

import io.reactivex.Observable

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

object ChAppManager {
    /**
     * Shared holder that getOneById and setUserProgress post to. getOneById(false) returns it
     * unchanged, so it holds the last fetched user, or nothing if no fetch has succeeded yet.
     */
    private val data: MutableLiveData<ContractUser> = MutableLiveData()
    /**
     * Posted false in init and true once a user row appears in the database or a fetch succeeds.
     * Because postValue is applied later on the main thread, value can still be null just after
     * init, and the == false checks below then skip posting true.
     */
    val isInitialized: MutableLiveData<Boolean> = MutableLiveData()
    private var db: AppDatabase? = null
    private lateinit var dao: UserDao
    /**
     * Set from the first database row or from the latest fetched user; deleteAccount dereferences
     * it with !!.
     */
    var currentUser: ContractUser? = null

    init {
        isInitialized.postValue(false)
        // Opening the database here means ChApp.instance must already exist the first time
        // ChAppManager is touched.
        db = AppDatabase.getDatabase(ChApp.instance.applicationContext)
        dao = db!!.userDao()
        observeDb()
    }

    private fun observeDb() {
        // The observer is never removed. A null or empty list leaves both currentUser and
        // isInitialized as they were.
        dao.getAll().observeForever {
            if (it != null && !it.isEmpty()) {
                // Only the first row, in the order the DAO returns them, becomes the current user;
                // any other rows are ignored.
                val list = ArrayList<ContractUser>()
                for (user in it) {
                    list.add(user)
                }
                currentUser = list.first()
                isInitialized.postValue(true)
            }
        }
    }

    /**
     * Each call returns a fresh LiveData. It receives true once the server accepts and the local
     * user row is deleted, and false on an HTTP error or a network failure.
     */
    fun deleteAccount(): LiveData<Boolean> {
        val call: Call<TokenResponse> = AuthService.getService().deleteAccount()
        val data = MutableLiveData<Boolean>()
        call.enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                if (response.isSuccessful) {
                    doAsync {
                        // Runs off the main thread, and true is posted only after the delete
                        // returns. Throws if no user has been loaded into currentUser.
                        dao.delete(currentUser!!.id)
                        data.postValue(true)
                    }
                } else {
                    data.postValue(false)
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
                data.postValue(false)
            }
        })
        return data
    }

    /**
     * Reports a challenge's start, finish and completion flag. A successful reply carries the
     * updated user, handled as in getOneById, followed by a challenge reload. A null challenge
     * sends a null uuid.
     */
    fun setUserProgress(challenge: ContractChallenge?, startTime: String, finishTime: String, finished: Boolean?) {
        RetroClient.getInstance().setUserProgress(challenge?.uuid, startTime, finishTime, finished).enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val converter = ApiUserConverter()
                        val user = converter.convert(it)
                        data.postValue(user)
                        currentUser = user
                        doAsync {
                            dao.insert(currentUser)
                        }
                        if (isInitialized.value == false) {
                            isInitialized.postValue(true)
                        }

                        // Reload starts after the new user has been posted. It throws if
                        // ChApp.challengeRepository is unset.
                        ChApp.challengeRepository!!.reload()
                    }
                    // Tracking runs on any successful response when finished is true, even if the
                    // body was null. A missing title is tracked as an empty string.
                    if (finished == true) {
                        ChappTracker.trackFinishChallenge(challenge?.title ?: "")
                    }
                } else {
                    Timber.e("Irgendwas ist da kaputt!")
                }
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
            }
        })

        // Runs right after enqueue without waiting for the server, so the local challenge is
        // marked finished even if the request later fails.
        if (finished == true) {
            doAsync {
                db?.challengeDao()?.updateFinished(challenge?.uuid)
            }
        }
    }

    /**
     * With forceRefresh false it returns the cached holder without any network call. With true it
     * starts a fetch only when a non-empty bearer token is present, and it returns the same holder
     * at once; the holder updates when the reply arrives. HTTP errors and failures leave the old
     * value in place.
     */
    fun getOneById(forceRefresh: Boolean): MutableLiveData<ContractUser> {
        if (!forceRefresh) {
            return data
        }

        // Reads the token's current value synchronously, so a token that was posted but not yet
        // applied counts as missing and no request is made.
        val token: String? = AuthService.getBearerToken().value
        if (token != null && !token.isEmpty()) {
            val call: Call<UserResponse> = RetroClient.getInstance().userById
            call.enqueue(object : Callback<UserResponse> {
                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            val converter = ApiUserConverter()
                            val user = converter.convert(it)
                            data.postValue(user)
                            currentUser = user
                            doAsync {
                                dao.insert(currentUser)
                            }
                            if (isInitialized.value == false) {
                                isInitialized.postValue(true)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    Timber.e("Prüfe deine Internetverbindung")
                }
            })
        }

        return data
    }

    /**
     * Results go out through AuthService. Any status other than 200 posts the code as a string to
     * isError and clears the bearer token; for example, a 401 posts "401" and then null. A 200
     * with a non-empty token stores any push keys and then posts the token.
     */
    fun getLoginToken(username: String, password: String) {
        val customerId = PrefsHelper.getCustomerId(ChApp.instance.baseContext)
        ChappTracker.setUserProperty(ChappTracker.UserProp.Client, customerId)

        AuthService.getService().getLoginToken(username, password, customerId).enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                if (response.code() != 200) {
                    AuthService.isError.postValue(response.code().toString())
                    AuthService.getBearerToken().postValue(null)
                } else {
                    val tokenResponse = response.body()
                    // A 200 with an empty body or an empty token posts nothing, so observers see
                    // no change.
                    if (tokenResponse != null) {
                        if (tokenResponse.token.isNotEmpty()) {
                            tokenResponse.pushKeys?.android?.let { PrefsHelper.setBatchId(ChApp.instance.baseContext, it) }
                            tokenResponse.pushKeys?.ios?.let { PrefsHelper.setBatchIdIOS(ChApp.instance.baseContext, it) }
                            AuthService.getBearerToken().postValue(tokenResponse.token)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                AuthService.isError.postValue(t.localizedMessage.toString())
            }
        })
    }

    /**
     * On 200 it posts the body's token, or null if the body is missing. On a failure it posts
     * null. Any other status code posts nothing.
     */
    fun getJwtToken() {
        AuthService.getService().getJwtToken().enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                if (response.code() == 200) AuthService.getJwtToken().postValue(response.body()?.token)
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                AuthService.getJwtToken().postValue(null)
            }
        })
    }

    /**
     * The result is seen only through getOneById(true) refreshing data. That refresh runs on
     * success and on network failure, but not on an HTTP error status.
     */
    fun updateProfile(firstName: String, lastName: String, image: File?) {
        var avatarMultipart: MultipartBody.Part? = null
        if (image != null) {
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), image)
            avatarMultipart = MultipartBody.Part.createFormData("image", image.getName(), requestFile)
        }

        // The final argument is true exactly when no image part is attached.
        val call: Call<UpdateProfileResponse> = AuthService.getService().updateProfile(toRequestBody(firstName), toRequestBody(lastName), avatarMultipart, if (avatarMultipart == null) true else false)
        call.enqueue(object : Callback<UpdateProfileResponse> {
            override fun onResponse(call: Call<UpdateProfileResponse>, response: Response<UpdateProfileResponse>) {
                if (response.isSuccessful) {
                    getOneById(true)
                }
            }

            override fun onFailure(call: Call<UpdateProfileResponse>, t: Throwable) {
                getOneById(true)
            }
        })
    }

    fun updateAppInfos(code: String?, date: Long, appVersion: String, os: String, osVersion: String) {
        var dateString: String? = null

        code?.let {
            // The date is formatted only when a code is given; with a null code, both the code and
            // the date are sent as null.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
            dateString = format.format(Date(date))
        }

        // Named arguments let every profile field not listed here take the default declared in
        // AuthService's updateProfile.
        val call: Call<UpdateProfileResponse> = AuthService.getService().updateProfile(verificationCode = code,
                verificationCodeDate = dateString,
                appVersion = appVersion,
                appOs = os,
                appOsVersion = osVersion)
        call.enqueue(unhandledCallback)
    }

    fun updatePushId(pushID: String) {
        val call: Call<UpdateProfileResponse> = AuthService.getService().updateProfile(pushId = pushID)
        call.enqueue(unhandledCallback)
    }

    /**
     * Shared by updateAppInfos and updatePushId, so their responses and failures are dropped
     * without notice.
     */
    private val unhandledCallback = object : Callback<UpdateProfileResponse> {
        override fun onResponse(call: Call<UpdateProfileResponse>, response: Response<UpdateProfileResponse>) {
            //do nothing
        }

        override fun onFailure(call: Call<UpdateProfileResponse>, t: Throwable) {
            //do nothing
        }
    }

    /**
     * Returns a LiveData that receives one RegistrationResult per reply or failure. Its code is
     * 200 with the token as msg, 409 for an address already in use, the HTTP code for other
     * errors, or 500 on a network failure.
     */
    fun registerUser(email: String, firstName: String, lastName: String, password: String, image: File?): LiveData<RegistrationResult> {

        var avatarMultipart: MultipartBody.Part? = null
        image?.let {
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), image)
            avatarMultipart = MultipartBody.Part.createFormData("image", image.getName(), requestFile)
        }

        val data = MutableLiveData<RegistrationResult>()
        val result = RegistrationResult()
        val clientId = PrefsHelper.getCustomerId(ChApp.instance.baseContext)
        AuthService.getService().register(toRequestBody(clientId), toRequestBody(email), toRequestBody(firstName), toRequestBody(lastName), toRequestBody(password), avatarMultipart).enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                val tokenResponse = response.body()
                if (response.isSuccessful) {
                    // A success whose body lacks a user or a token still posts the result, with
                    // whatever code and msg RegistrationResult starts with.
                    if (tokenResponse != null && tokenResponse.user.isNotEmpty() && tokenResponse.token.isNotEmpty()) {
                        result.code = 200
                        result.msg = tokenResponse.token
                    }
                } else if (response.code() == 409) {
                    result.code = 409
                    result.msg = "Diese Email Adresse wird bereits verwendet"
                } else {
                    result.code = response.code()
                    result.msg = "Es trat ein Fehler auf. Starte bitte die App neu & versuche es nochmal. Ansonsten kontaktiere bitte den ChApp Support!"
                }
                data.postValue(result)
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                result.code = 500
                result.msg = "Es trat ein Fehler auf. Starte bitte die App neu & versuche es nochmal. Ansonsten kontaktiere bitte den ChApp Support!"
                data.postValue(result)
                // isLoading is reset only on this failure path; responses, including errors, leave
                // it untouched.
                AuthService.isLoading.postValue(false)
            }
        })

        return data
    }

    /**
     * Returns the Retrofit Observable directly, so no request is sent until the caller subscribes.
     */
    fun changePassword(new: String, old: String): Observable<Response<ResponseBody>> = AuthService.getService().changePassword(new, old);

    /**
     * Wraps a plain string as a text/plain part for the multipart profile and registration calls.
     */
    private fun toRequestBody(value: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), value)
    }
}
