// Stand-in for Anko (org.jetbrains.anko, anko-commons and anko-sdk), which no registry serves:
// doAsync runs its task on a background pool, onComplete posts back to the main thread.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val crashLogger = { t: Throwable -> t.printStackTrace() }

private val executor = Executors.newCachedThreadPool { r -> Thread(r, "anko-async").apply { isDaemon = true } }

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = crashLogger, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
        }
    }
}

fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    val ref = weakRef.get()
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else Handler(Looper.getMainLooper()).post { f(ref) }
}

/**
 * A value that is neither Parcelable nor Serializable throws here, such as a CharSequence that is
 * not a String, which Anko's bundleOf stores.
 */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
    params.forEach { (key, value) ->
        when (value) {
            null -> putSerializable(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Parcelable -> putParcelable(key, value)
            is Serializable -> putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for $key: ${value.javaClass}")
        }
    }
}

var View.backgroundColor: Int
    @Deprecated("No getter", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("no getter")
    set(value) = setBackgroundColor(value)
