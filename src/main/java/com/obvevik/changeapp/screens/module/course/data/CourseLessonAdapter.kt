/*
 * Shows a course's lessons as a vertical timeline list. addItems swaps in a new list and uses
 * CourseLessonDiff to send only the changed rows to the RecyclerView. Each view holder gets its
 * title, its number, a locked or completed state, the connector lines and a row of progress blobs
 * from the lesson. A lesson's lock state depends on the lesson before it in mItems. Taps go to
 * onClick for unlocked lessons and to onLocked otherwise.
 */
package com.obvevik.changeapp.screens.module.course.data

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.RetroClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale

class CourseLessonAdapter(
    private val mItems: ArrayList<InterfaceLesson> = arrayListOf(),
    private val onClick: (InterfaceLesson) -> Unit,
    private val onLocked: () -> Unit
) : RecyclerView.Adapter<CourseLessonAdapter.VH>() {

    /**
     * When true, the last row hides its bottom connector line, so the timeline ends at the last
     * lesson.
     */
    private var empty = true

    fun addItems(items: List<InterfaceLesson>) {
        // The diff is computed while mItems still holds the old lessons. CourseLessonDiff reads
        // mItems directly, so clearing it first would make every row look new.
        DiffUtil.calculateDiff(CourseLessonDiff(mItems, items)).also {
            mItems.clear()
            mItems.addAll(items)
            it.dispatchUpdatesTo(this)
        }
    }

    /**
     * Only stores the flag. Rows already on screen show the new value only when they are bound
     * again.
     */
    fun noQuestions(isEmpty: Boolean) {
        empty = isEmpty
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_course_lesson, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(mItems[position], position)
    }

    override fun getItemCount(): Int = mItems.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val label: TextView = itemView.findViewById(R.id.lessonLabel)
        private val lockedOverlay: View = itemView.findViewById(R.id.disableOverlay)
        private val completedOverlay: View = itemView.findViewById(R.id.completedOverlay)

        private val topLine: View = itemView.findViewById(R.id.topLine)
        private val botLine: View = itemView.findViewById(R.id.botLine)

        private val checkMarkGrey: View = itemView.findViewById(R.id.checkmarkGrey)
        private val checkMarkPassed: View = itemView.findViewById(R.id.checkmarkPassed)

        private val lastHeard: TextView = itemView.findViewById(R.id.lastHeard)
        private val dateFormat = SimpleDateFormat("dd.MM.yyy", Locale.getDefault())
        private val lastHeardPrefix = itemView.resources.getString(R.string.lesson_last_heard_string)

        private val blobInput: View = itemView.findViewById(R.id.blobInput)
        val blobProcessing: View = itemView.findViewById(R.id.blobProcessing)
        private val blobsChallenge: ViewGroup = itemView.findViewById(R.id.blobsChallenge)

        val grey = ColorStateList.valueOf(itemView.resources.getColor(R.color.defaultGreyAlpha))
        val green = ColorStateList.valueOf(itemView.resources.getColor(R.color.blobGreen))

        fun bind(lesson: InterfaceLesson, pos: Int) {
            title.text = lesson.title
            // The label is one-based, so position 0 shows lesson 1.
            label.text = itemView.context.getString(R.string.course_lesson_label) + (pos + 1)

            // The lock check looks at the previous position. For the first row this is -1, which
            // isUnlocked treats as always unlocked.
            val unlocked = isUnlocked(lesson, pos - 1)

            itemView.setOnClickListener {
                if (unlocked) onClick.invoke(lesson)
                else onLocked.invoke()
            }

            lastHeard.visibility = if (lesson.finishedInput) View.VISIBLE else View.GONE
            lesson.finishedInputAt?.takeIf { it.isNotEmpty() }?.let {
                val date = DateConverter.toDate(it)
                lastHeard.text = lastHeardPrefix + " " + dateFormat.format(date)
            }

            isCompleted(lesson).also {
                checkMarkGrey.visibility = if (it) View.GONE else View.VISIBLE
                checkMarkPassed.visibility = if (it) View.VISIBLE else View.GONE
            }

            lockedOverlay.visibility = if (unlocked) View.GONE else View.VISIBLE
            completedOverlay.visibility = if (isCompleted(lesson)) View.VISIBLE else View.GONE

            topLine.alpha = if (pos == 0) 0f else 1f
            // The bottom line is hidden only on the last row, and only while empty is set.
            botLine.alpha = if (pos == mItems.lastIndex && empty) 0f else 1f

            fillBlobs(lesson)
        }

        private fun fillBlobs(lesson: InterfaceLesson) {
            blobInput.backgroundTintList = if (lesson.finishedInput) green else grey

            val inflater = LayoutInflater.from(itemView.context)

            blobsChallenge.removeAllViews()

            // With fewer than 7 challenges there is one blob per challenge, and the first
            // progressCurrent blobs are green. For example, 3 challenges with progress 2 give
            // green, green, grey. With 7 or more, one blob plus a counter such as "4/9" is shown,
            // and the blob turns green only when progressCurrent equals progressMax.
            if (lesson.challenges.size < 7) {
                lesson.challenges.forEachIndexed { i, _ ->
                    inflater.inflate(R.layout.view_blob, blobsChallenge, false).also {
                        it.backgroundTintList = if (i < lesson.progressCurrent) green else grey
                        blobsChallenge.addView(it)
                    }
                }
            } else {
                val blob = inflater.inflate(R.layout.view_blob, blobsChallenge, false)
                val counter = inflater.inflate(R.layout.view_blob_progress, blobsChallenge, false) as TextView
                blob.backgroundTintList = if (lesson.progressCurrent == lesson.progressMax) green else grey
                counter.text = "${lesson.progressCurrent}/${lesson.progressMax}"
                blobsChallenge.addView(blob)
                blobsChallenge.addView(counter)
            }

            lesson.processing?.uuid?.let(::processingStatus)
        }

        /**
         * Colors the processing blob green when any fetched comment's contact equals the current
         * user's id. The id falls back to -1 when no one is signed in, and any error leaves the
         * blob grey. The request runs on the io scheduler and the result is applied on the main
         * thread.
         */
        private fun processingStatus(procUuid: String) {
            val myUid = ChAppManager.currentUser?.id ?: -1

            CompositeDisposable().add(
                RetroClient.getInstance().getProcessingCommentsById(procUuid)
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinct()
                    .subscribe({ blobProcessing.backgroundTintList = if (it?.find { it.contact == myUid } != null) green else grey }) { blobProcessing.backgroundTintList = grey }
            )
        }
    }

    /**
     * position is the previous row's index. The return value simplifies to "previous lesson
     * completed OR this lesson completed", where completed means finishedInput is set and
     * progressCurrent equals progressMax. For example, if lesson 2 is unfinished but lesson 3 is
     * finished, lesson 3 stays unlocked.
     */
    private fun isUnlocked(lesson: InterfaceLesson, position: Int): Boolean {
        if (position == -1) return true

        val unlockedBefore =
            position >= 0 &&
                    (position < mItems.size) &&
                    mItems[position].finishedInput &&
                    mItems[position].progressCurrent == mItems[position].progressMax

        return !(!unlockedBefore && (!lesson.finishedInput || lesson.progressCurrent != lesson.progressMax))
    }

    private fun isCompleted(lesson: InterfaceLesson) =
        lesson.finishedInput && lesson.progressCurrent == lesson.progressMax
}
