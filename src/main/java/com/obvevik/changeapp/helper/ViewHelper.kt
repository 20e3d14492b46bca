package com.obvevik.changeapp.helper

import android.app.Activity
import android.content.Context
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView

object ViewHelper {

    fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Fades the list's rows in one after another on the first draw that has rows, then removes
     * itself, so later updates are drawn plainly.
     */
    fun preDrawListener(view: RecyclerView): ViewTreeObserver.OnPreDrawListener =
        object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.childCount == 0) return true
                view.viewTreeObserver.removeOnPreDrawListener(this)
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    child.alpha = 0f
                    child.animate().alpha(1f).setStartDelay(i * 50L).setDuration(200L).start()
                }
                return true
            }
        }
}
