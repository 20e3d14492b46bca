/*
 * A MotionLayout that follows its parent AppBarLayout's scrolling. It turns the app bar's vertical
 * offset into the motion progress, so the layout's transition runs from start to end as the bar
 * collapses.
 */
package com.obvevik.changeapp.helper

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.motion.widget.MotionLayout

import com.google.android.material.appbar.AppBarLayout

class CollapsibleToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): MotionLayout(context, attrs, defStyleAttr), AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // AppBarLayout reports 0 when fully expanded and minus the total scroll range when
        // collapsed, so progress runs from 0 to 1; an offset of -120 with a range of 240 gives
        // 0.5.
        progress = (-verticalOffset).toFloat() / appBarLayout?.totalScrollRange!!.toFloat()
    }

    override fun onAttachedToWindow() {
        // The listener is registered only when the direct parent is an AppBarLayout; in any other
        // parent progress never changes. Setting the outline provider to null gives the bar no
        // outline, so it casts no elevation shadow.
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(this)
        (parent as? AppBarLayout)?.outlineProvider = null
    }
}
