package com.obvevik.changeapp.helper.Animations

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

private const val MIN_SCALE = 0.75f

/**
 * Swiping left slides the current page away; the next page fades in from behind it, growing from
 * MIN_SCALE to full size.
 */
class DepthPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        view.apply {
            when {
                // Off screen to the left or right.
                position < -1 || position > 1 -> alpha = 0f
                // The page moving out to the left keeps its size.
                position <= 0 -> {
                    alpha = 1f
                    translationX = 0f
                    scaleX = 1f
                    scaleY = 1f
                }
                // The page behind: fades in, counters the pager's slide and grows.
                else -> {
                    alpha = 1 - position
                    translationX = width * -position
                    val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                    scaleX = scale
                    scaleY = scale
                }
            }
        }
    }
}
