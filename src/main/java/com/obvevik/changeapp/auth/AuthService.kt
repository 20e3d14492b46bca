/*
 * Holds the signed-in session's tokens and its loading state as LiveData, and exposes one Retrofit
 * client for the account endpoints. Every request passes through a single OkHttp interceptor. It
 * posts isLoading true and adds an Authorization header built from bearerToken's value at send
 * time, then posts false once the call returns or throws. init copies the stored push identifier
 * into batchToken. service is built when the object is first used, so ChApp.instance and its
 * endpoint string must already be available by then.
 */
package com.obvevik.changeapp.auth

import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.APPCONFIG
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.data.UpdateProfileResponse
import com.obvevik.changeapp.screens.aboutme.settings.data.ChangeNicknameResponse
import com.obvevik.changeapp.screens.aboutme.settings.data.RemoveNicknameResponse
import com.obvevik.changeapp.screens.splash.data.UpdateResponse

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Tokens and state of the signed-in session, and the account calls. Every member is reachable both
 * as a property and through a get-function, from Kotlin and from Java (AuthService.INSTANCE).
 */
object AuthService {
    @JvmField val bearerToken = MutableLiveData<String?>()
    @JvmField val jwtToken = MutableLiveData<String?>()
    @JvmField val batchToken = MutableLiveData<String?>()
    /**
     * Posted rather than set inside the interceptor, because that code runs on OkHttp's worker
     * threads, where LiveData.setValue is not allowed.
     */
    @JvmField val isLoading = MutableLiveData<Boolean>()
    @JvmField val isError = MutableLiveData<String>()

    // Like RetroClient, the bearer token is read when each request is sent, not when this is built.
    @JvmField val service: AuthServiceInterface = Retrofit.Builder()
            .baseUrl(ChApp.instance.getString(R.string.api_endpoint_url))
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                isLoading.postValue(true)
                // The finally block posts false even when proceed throws, for example an
                // IOException on a failed connection, so the indicator does not stay on.
                try {
                    // newBuilder copies the request; the header is added to the copy and the copy
                    // is what goes out.
                    chain.proceed(chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + bearerToken.value).build())
                } finally {
                    isLoading.postValue(false)
                }
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(AuthServiceInterface::class.java)

    fun getBearerToken() = bearerToken
    fun getJwtToken() = jwtToken
    fun isLoading() = isLoading
    fun getService() = service

    /**
     * Restores the push identifier stored by PushHandler. The bearer token is not restored: the
     * login screen obtains a new one from the stored credentials.
     */
    fun init() {
        // Assigned through value, which LiveData allows only on the main thread, so init must be
        // called there.
        batchToken.value = PrefsHelper.getBatchToken(ChApp.instance.baseContext)
    }

    /**
     * Retrofit turns each method into a request on the base URL plus the APPCONFIG path. Call
     * results run when executed or enqueued, and Observable results run when subscribed, through
     * the RxJava2 adapter.
     */
    interface AuthServiceInterface {
        @POST(APPCONFIG.CMS_USER_AUTH) @FormUrlEncoded
        fun getLoginToken(@Field("username") username: String, @Field("password") password: String,
                          @Field("customerId") customerId: String): Call<TokenResponse>

        /**
         * Text parts are RequestBody, so the caller picks each media type; a null image part is
         * left out of the request by Retrofit.
         */
        @POST(APPCONFIG.CMS_USER_REGISTER) @Multipart
        fun register(@Part("clientId") clientId: RequestBody, @Part("email") email: RequestBody,
                     @Part("firstName") firstName: RequestBody, @Part("lastName") lastName: RequestBody,
                     @Part("password") password: RequestBody, @Part image: MultipartBody.Part?): Call<TokenResponse>

        @GET(APPCONFIG.CMS_USER_JWT)
        fun getJwtToken(): Call<TokenResponse>

        /**
         * Sends no body, only the header added by the interceptor.
         */
        @POST(APPCONFIG.KURL_DELETE_ACCOUNT)
        fun deleteAccount(): Call<TokenResponse>

        /**
         * Returns the raw Response, so a non-2xx answer arrives in onNext with its status code and
         * error body instead of as an onError.
         */
        @POST(APPCONFIG.KURL_CHANGE_PASSWORD) @FormUrlEncoded
        fun changePassword(@Field("newPassword") newPassword: String,
                           @Field("oldPassword") oldPassword: String): Observable<Response<ResponseBody>>

        /**
         * Three updateProfile overloads share one path, and Kotlin picks one by its argument
         * types; each sends only its own fields. noImage is not a RequestBody, so the Gson
         * converter writes it as JSON true or false.
         */
        @POST(APPCONFIG.CMS_USER_SAVE_PROFILE) @Multipart
        fun updateProfile(@Part("firstName") firstName: RequestBody, @Part("lastName") lastName: RequestBody,
                          @Part image: MultipartBody.Part?, @Part("noImage") noImage: Boolean): Call<UpdateProfileResponse>

        @POST(APPCONFIG.CMS_USER_SAVE_PROFILE) @FormUrlEncoded
        fun updateProfile(@Field("verificationCode") verificationCode: String?,
                          @Field("verificationCodeDate") verificationCodeDate: String?,
                          @Field("appVersion") appVersion: String, @Field("appOs") appOs: String,
                          @Field("appOsVersion") appOsVersion: String): Call<UpdateProfileResponse>

        @POST(APPCONFIG.CMS_USER_SAVE_PROFILE) @FormUrlEncoded
        fun updateProfile(@Field("pushId") pushId: String): Call<UpdateProfileResponse>

        @POST(APPCONFIG.CMS_USER_REDEEM_CODE) @FormUrlEncoded
        fun redeemActivationCode(@Field("code") code: String): Observable<Response<ResponseBody>>

        /**
         * Example: 2, 5, 1 adds ?major=2&minor=5&patch=1 to the version-info path.
         */
        @GET(APPCONFIG.CMS_VERSION_INFO)
        fun checkUpdateInfo(@Query("major") major: Int, @Query("minor") minor: Int,
                            @Query("patch") patch: Int): Observable<Response<UpdateResponse>>

        @POST(APPCONFIG.KURL_SET_ANONYMOUS) @FormUrlEncoded
        fun setNickName(@Field("nickname") nickname: String): Call<ChangeNicknameResponse>

        @POST(APPCONFIG.KURL_REMOVE_ANONYMOUS)
        fun removeNickName(): Call<RemoveNicknameResponse>
    }
}
