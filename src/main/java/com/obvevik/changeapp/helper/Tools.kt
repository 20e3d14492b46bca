/*
 * Shared helpers used across screens. Two overloads load images through Glide and fall back to the
 * launcher icon when given no image. A scoreboard helper turns a duel's answers into a score text
 * and loads the avatars. The network builder creates Retrofit services over an OkHttp client with
 * a disk cache. It needs `ChApp.instance` to exist, because the cache directory comes from its
 * context.
 */
package com.obvevik.changeapp.helper

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.module.duel.data.CombinedQuiz
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The crossfade lasts 500 ms when enabled and 0 ms otherwise. An empty url loads the launcher icon
 * instead, and both branches cache all variants on disk.
 */
fun loadImageIntoIV(context: Context, imageView: ImageView, url:String, crossfadeActivated:Boolean){
    val crossfadeFactor = if(crossfadeActivated) 500 else 0

    if(url.isEmpty()){
        GlideApp
                .with(context)
                .load(R.mipmap.ic_launcher)
                .transition(withCrossFade(crossfadeFactor))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)

    }else {
        GlideApp
                .with(context)
                .load(url)
                .transition(withCrossFade(crossfadeFactor))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
    }
}

/**
 * A resource id of 0 counts as no image and is replaced by the launcher icon.
 */
fun loadImageIntoIV(context: Context, imageView: ImageView, resID:Int, crossfadeActivated:Boolean){
    val crossfadeFactor = if(crossfadeActivated) 500 else 0

    if(resID==0){
        GlideApp
                .with(context)
                .load(R.mipmap.ic_launcher)
                .transition(withCrossFade(crossfadeFactor))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)

    }else {
        GlideApp
                .with(context)
                .load(resID)
                .transition(withCrossFade(crossfadeFactor))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
    }
}

/**
 * `iAmA` picks which side of each round holds the user's answers. Every round counts toward the
 * user's score, but only some rounds count for the opponent.
 */
fun fillDuelMatchup(data: CombinedQuiz, score: TextView, oppImg: ImageView, selfImg:ImageView? = null){
    val resultsSelf = data.rounds
            .map { if(data.iAmA) it.answersA else it.answersB }
            .flatten()
            .filter { it.userAnswerCorrect }.size
    // opponent answers only count for the rounds played so far
    val playedMax = if(data.state==0) 4 else data.roundIndex
    val resultsOpp = data.rounds.asSequence().take(playedMax)
            .map { if(data.iAmA) it.answersB else it.answersA }
            .flatten()
            .filter { it.userAnswerCorrect }.count()

    // The score text is "own : opponent", for example "5 : 3".
    score.text = "$resultsSelf : $resultsOpp"

    val ph = oppImg.resources.getDrawable(R.drawable.avatar_placeholder)

    ImageHelper.loadImage(oppImg.context, data.opponent.img,  oppImg, ph)
    // The user's own avatar loads only when a view is passed and a current user exists.
    if(selfImg!=null)  ChAppManager.currentUser?.let { ImageHelper.loadImage(selfImg.context, it.image,  selfImg, ph) }
}

/**
 * Returns only the language code, such as "en", never the country.
 */
fun getDeviceLocale() = Locale.getDefault().language.toLowerCase()

fun String.md5(): String? {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 reads the digest as a positive number. Hex output drops leading zeros, so
    // `padStart` restores all 32 characters. The result is never null.
    return BigInteger(1, md.digest(this.toByteArray())).toString(16).padStart(32, '0')
}

fun <T> buildRetroClient(baseUrl: String, clazz: Class<T>, header: Pair<String, String>? = null): T {
    // 10 MiB, that is 10,485,760 bytes, stored under "responses" in the app cache directory.
    val cacheSize = (10 * 1024 * 1024).toLong()

    val cache = Cache(File(ChApp.instance.applicationContext.cacheDir, "responses"), cacheSize)


    val logger = HttpLoggingInterceptor()
    logger.level = HttpLoggingInterceptor.Level.BODY

    val newClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The optional header is added to every request made through this client.
                if(header!=null) request.addHeader(header.first, header.second)
                chain.proceed(request.build())
            }
            .cache(cache)
            .build()

    // Gson parses the bodies, and the RxJava2 adapter lets service methods return Rx types.
    return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(newClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(clazz)
}

/**
 * Yields null when the key is absent, when its value is null, or when the value is not a T.
 * Because T is reified, the `as?` check runs at runtime.
 */
inline fun <reified T : Any> Map<String, *>.fromChappMeta(key: String): T? {
    val v = if (this.containsKey(key)) this[key] else null

    return v as? T
}
