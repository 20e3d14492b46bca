/*
 * Binding adapters that drive a certificate result screen from one score percent: a negative
 * percent means no result yet, 0 to 85 means failed and 86 to 100 means passed. Each adapter sets
 * one view from that percent, either its visibility, its text, a star icon, or the badge image
 * with a greyscale filter for failing scores.
 */
package com.obvevik.changeapp.helper

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.module.course.data.ContractCourse

@BindingAdapter("idleVisibility")
fun bindIdleVisibility(view: View, percent: Int) {
    // Any negative percent counts as the idle state, so only values below zero show this view.
    view.visibility = if (percent < 0) View.VISIBLE else View.GONE
}

@BindingAdapter("failVisibility")
fun bindFailVisibility(view: View, percent:Int) {
    // Percent values above 100 fall outside both this range and the passed range, so both views
    // are then hidden.
    view.visibility = if (percent in 0..85) View.VISIBLE else View.GONE
    if (view is TextView)
        view.text = view.resources.getString(R.string.cert_fail_text, percent)
}

@BindingAdapter("passedVisibility", "passedLabel", requireAll = false)
fun bindPassedVisibility(view: View, percent:Int, label: String?) {
    // With requireAll = false the label may be absent; the view's visibility still changes but its
    // text is left as it was.
    view.visibility = if (percent in 86..100) View.VISIBLE else View.GONE
    if (view is TextView && label != null)
        view.text = view.resources.getString(R.string.cert_passed_text, percent, label)
}

@BindingAdapter("badge", "badgePercent")
fun bindCorrectBadge(imageView: ImageView, badgeUrl: String?, percent:Int) {
    // The badge URL goes through the app's generated Glide API, so a String model is fetched by
    // HeaderLoader with the bearer token attached.
    GlideApp.with(imageView).load(badgeUrl).into(imageView)
    // Below 86 percent the badge is shown greyed out and dimmed.
    val matrix = ColorMatrix()
    matrix.setSaturation(0f)
    val filter = ColorMatrixColorFilter(matrix)
    // The same 86 threshold as the passed range: for example 85 gives a saturation-zero filter and
    // alpha 0.6, while 86 clears the filter and restores full opacity.
    imageView.colorFilter = if (percent < 86) filter else null
    imageView.alpha = if (percent < 86) 0.6f else 1f
}

@BindingAdapter("certStar")
fun bindFillIf(imageView: ImageView, fill: Boolean) {
    imageView.setImageResource(if (fill) R.drawable.ic_star_gold else R.drawable.ic_star)
}

@BindingAdapter("resultPercent", "resultText")
fun bindCustomCertText(textView: TextView, percent: Int, course: ContractCourse?) {
    // Without a course there is no title or try count, so the text is left as it is.
    course ?: return
    textView.text =
        if (percent < 86)
            // The format gets the course's available tries minus one, for example 3 available
            // tries are shown as 2.
            textView.resources.getString(R.string.cert_result_text_failed, course.certificateTitle,  course.availableTries - 1)
        else
            textView.resources.getString(R.string.cert_result_text_passed, course.certificateTitle)
}
