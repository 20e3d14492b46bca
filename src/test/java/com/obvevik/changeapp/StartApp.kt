/*
 * Walks the app's screens under Robolectric, starting from the launcher intent. Each activity is
 * built from the intent that started it, the intent it starts in turn becomes the next one, and
 * write renders and records every screen reached before moving on. Native graphics mode makes
 * drawing to a Bitmap produce real pixels.
 */
package com.obvevik.changeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: the host's part only. Starts the replacement server and the
 * launcher activity under Robolectric, then each activity the app opens in turn, and writes a PNG and
 * the text of every screen reached to app/target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The path is relative to the working directory in which the test runs.
     */
    private val out = File("target/screens").apply { mkdirs() }

    @Test fun start() {
        TestSupport.startServer()
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var n = 0
        // Stops when a screen starts nothing more, or after 10 screens.
        while (intent != null && n < 10) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            // An IllegalStateException from nextStarted is taken to mean there is no next screen.
            try { intent = TestSupport.nextStarted(activity) } catch (e: IllegalStateException) { }
            // n is raised first, so files are numbered from 01, for example
            // 01-SplashScreenActivity.
            write(++n, activity)
        }
        println("Screens written to ${out.absolutePath}")
    }

    private fun write(n: Int, activity: Activity) {
        val root = activity.window.decorView
        // The view tree is measured and laid out at a fixed 1080 by 1920 before drawing, so every
        // PNG has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val name = "%02d-%s".format(n, activity.javaClass.simpleName)
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = StringBuilder()
        fun collect(v: View) {
            // Depth-first over visible views only: a hidden group is skipped along with all its
            // children, and blank texts are dropped.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) text.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        File(out, "$name.txt").writeText(text.toString())
        println("$name: ${text.toString().trim().replace('\n', '|')}")
    }
}
