package com.obvevik.changeapp

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.helper.PrefsHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.ApiServer
import java.net.BindException
import java.util.concurrent.FutureTask

/** What the tests share: the replacement server on the loopback port the app's strings name, and waiting for the app. */
object TestSupport {
    const val ORG = "org-1"
    const val EMAIL = "test@example.org"
    const val PASSWORD = "Passwort123!"

    /** Started once per test JVM; a second sandbox finds it already listening. */
    var server: ApiServer? = null

    fun startServer() {
        // Retrofit answers on the main looper only on a VM named Dalvik, as on a device; else on OkHttp's threads
        System.setProperty("java.vm.name", "Dalvik")
        if (server == null) try { server = ApiServer.start(8090) } catch (e: BindException) { }
        ArchTaskExecutor.getInstance().setDelegate(KeepingPosts)
        synchronized(unrun) { unrun.toList() }.forEach { Handler(Looper.getMainLooper()).post(it) }
    }

    /**
     * LiveData's posts to the main thread that have not run. Robolectric empties the main looper
     * after each test, so a post the app's work made as the test ended would never run, and a
     * repository that outlives the test would keep that value pending and post nothing more; the
     * next test runs them, as the app's main thread would have.
     */
    private val unrun: MutableSet<Runnable> = java.util.Collections.synchronizedSet(LinkedHashSet())

    private object KeepingPosts : TaskExecutor() {
        private val default = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun isMainThread() = default.isMainThread
        override fun postToMainThread(runnable: Runnable) {
            val once = object : Runnable { override fun run() { if (unrun.remove(this)) runnable.run() } }
            unrun.add(once)
            default.postToMainThread(once)
        }
    }

    /** Runs the main looper until [done] holds, while the app's background work goes on. */
    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The first value of [live] that passes [ok], observed while the main looper runs. */
    fun <T> valueOf(live: LiveData<T>, what: String, ok: (T) -> Boolean = { true }): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        live.observeForever(observer)
        try { waitFor(what) { value?.let(ok) == true } } finally { live.removeObserver(observer) }
        return value!!
    }

    /** [block]'s result, computed on a worker thread: Room refuses the main thread, as the app's doAsync blocks avoid it. */
    fun <T> offMain(block: () -> T): T = FutureTask(block).also { Thread(it).start() }.get()

    /** The rows [rv] shows, laid out [height] pixels tall. */
    fun rows(rv: RecyclerView, height: Int = 5000): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, height)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The next activity [from] starts, waited for. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitFor("an activity started by ${from.javaClass.simpleName}") { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Behind the licence checks, as a redeemed code and the replacement's login would leave the app. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD): String {
        val app = RuntimeEnvironment.getApplication()
        PrefsHelper.setCustomerId(app, ORG)
        val token = AuthService.getService().getLoginToken(email, password, ORG).execute().body()!!.token
        AuthService.bearerToken.value = token
        return token
    }

    /** A new account of the organisation at the replacement (for tests that change or delete theirs); its e-mail. */
    fun register(name: String, password: String = PASSWORD): String {
        val email = "$name-${System.nanoTime()}@example.org"
        fun part(s: String) = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), s)
        check(AuthService.getService().register(part(ORG), part(email), part("Erika"), part("Muster"), part(password), null).execute().isSuccessful)
        return email
    }

    /** What another user does meanwhile: [form] POSTed to the replacement's [path] with that user's token; the response code. */
    fun postAs(email: String, password: String, path: String, vararg form: Pair<String, String>): Int {
        val token = AuthService.getService().getLoginToken(email, password, ORG).execute().body()!!.token
        return (java.net.URL("http://127.0.0.1:8090/api/$path").openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            outputStream.use { out -> out.write(form.joinToString("&") { it.first + "=" + java.net.URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
            responseCode
        }
    }

    /** The MainActivity [startMain] started last. */
    var main: ActivityController<MainActivity>? = null
        private set

    /**
     * MainActivity behind the licence checks, as a refused login leaves the app: the login screen has set up push
     * and chat, the user is loaded (ChAppManager) with a token from the replacement's login. Returned once a tab's
     * fragment shows; the one started before is closed first, so no stale activity reacts to the shared tokens.
     */
    fun startMain(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java),
                  email: String = EMAIL, password: String = PASSWORD): MainActivity {
        closeMain()
        AuthService.bearerToken.value = ""
        PrefsHelper.setCustomerId(RuntimeEnvironment.getApplication(), ORG)
        Robolectric.buildActivity(LoginActivity::class.java).setup().close()
        // the last test's account would stay the current user: the app reads the first stored one
        offMain { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).userDao().deleteAll() }
        signIn(email, password)
        ChAppManager.getOneById(true)
        waitFor("the user $email") { ChAppManager.currentUser?.emailAddress == email }
        val started = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        main = started
        waitFor("the first tab") { started.get().supportFragmentManager.findFragmentById(R.id.frame_container) != null }
        return started.get()
    }

    /** The texts [view] shows, top down, once laid out 1080 px wide with room for all (so a list binds every row). */
    fun shown(view: android.view.View): List<String> {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), 0)
        view.layout(0, 0, 1080, view.measuredHeight)
        fun texts(v: android.view.View): List<String> = when {
            v.visibility != android.view.View.VISIBLE -> listOf()
            v is android.widget.TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> listOf()
        }
        return texts(view)
    }

    /**
     * Closes the MainActivity [startMain] started (call it in @After). One an earlier test left can't be closed any
     * more: it only stops observing the shared token, else a later null token (a logout) makes it log out over and over.
     */
    fun closeMain() {
        val old = main?.get() ?: return
        if (old.application !== RuntimeEnvironment.getApplication()) AuthService.bearerToken.removeObservers(old)
        else if (!old.isDestroyed) main!!.close()
        main = null
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** How many observers [live] holds, active or not. */
    fun observers(live: LiveData<*>): Int = LiveData::class.java.getDeclaredField("mObservers")
            .apply { isAccessible = true }.get(live).let { (it as androidx.arch.core.internal.SafeIterableMap<*, *>).size() }
}
