/*
 * Renders a list of lessons in a RecyclerView, each row showing a title, a checkmark and overlay
 * for completion, a last-heard date and a strip of progress blobs. addItems replaces the backing
 * list and redraws every row. onBindViewHolder passes each lesson to Holder.bind, which sets texts
 * and visibility and then calls fillBlobs. fillBlobs tints the input and challenge blobs and
 * starts a network request whose result tints the processing blob green when the current user has
 * commented on it. Each holder keeps one CompositeDisposable that is cleared on every rebind, and
 * tapping a row opens a LessonFragment through MainActivity.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.lesson.LessonFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The lessons list is changed in place by addItems, and context is cast to MainActivity on row
 * clicks, so it has to be that activity.
 */
class LessonAdapter(val context: Context, private var lessons: ArrayList<InterfaceLesson>) : RecyclerView.Adapter<LessonAdapter.Holder>() {

    override fun getItemCount(): Int {
        return lessons.size
    }

    /**
     * Replaces the rows instead of appending to them; an empty list leaves the adapter with no
     * rows, and notifyDataSetChanged rebinds every visible row.
     */
    fun addItems(data: List<InterfaceLesson>) {
        lessons.clear()
        data.forEach { lesson ->
            lessons.add(lesson)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(context, lessons[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lesson_main, parent, false)
        return Holder(view)
    }

    /**
     * Both conditions must hold: a lesson at 3/3 whose finishedInput is false still counts as not
     * completed and gets the grey checkmark.
     */
    private fun isCompleted(lesson: InterfaceLesson): Boolean {
        return lesson.finishedInput && lesson.progressCurrent == lesson.progressMax
    }

    /**
     * Inner, so the holder can read the adapter's itemCount and isCompleted.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Nullable, so the assignment in bind uses a safe call.
         */
        private val title: TextView? = itemView.findViewById(R.id.title)
        private val checkmark: ImageView = itemView.findViewById(R.id.checkmark)
        private val lastHeard: TextView = itemView.findViewById(R.id.lastHeard)
        /**
         * The formatter and prefix are built once per holder and reused on every bind.
         */
        private val dateFormat = SimpleDateFormat("dd.MM.yyy", Locale.getDefault())
        private val lastHeardPrefix = itemView.resources.getString(R.string.lesson_last_heard_string)
        private val completedOverlay: View = itemView.findViewById(R.id.completedOverlay)
        private val blobInput: View = itemView.findViewById(R.id.blobInput)
        val blobProcessing: View = itemView.findViewById(R.id.blobProcessing)
        private val blobsChallenge: ViewGroup = itemView.findViewById(R.id.blobsChallenge)
        val grey: ColorStateList = ColorStateList.valueOf(itemView.resources.getColor(R.color.defaultGreyAlpha))
        val green: ColorStateList = ColorStateList.valueOf(itemView.resources.getColor(R.color.blobGreen))
        // the comment request of the lesson bound last; a new bind drops it
        private val disposable = CompositeDisposable()

        fun bind(context: Context, lesson: InterfaceLesson) {
            // The listener is set again on each bind so that it captures the lesson now shown.
            itemView.setOnClickListener {
                //only react if the holder still points to an item in the adapter
                val adapterPosition = adapterPosition
                // adapterPosition is negative when the holder no longer belongs to an item.
                if (adapterPosition >= 0 && itemCount > adapterPosition) {
                    val fragment = LessonFragment.newInstance(lesson.uuid, lesson.title)
                    (context as MainActivity).loadFragment(fragment)
                }
            }
            title?.text = lesson.title
            this.lastHeard.visibility = if (lesson.finishedInput) View.VISIBLE else View.GONE
            if (!lesson.finishedInputAt.isNullOrEmpty()) {
                // The parsed timestamp is shown as the prefix, a space, then the date in the
                // day.month.year pattern.
                val dateValue = DateConverter.toDate(lesson.finishedInputAt)
                this.lastHeard.text = lastHeardPrefix + " " + dateFormat.format(dateValue)
            }
            val completed = isCompleted(lesson)
            checkmark.setImageResource(if (completed) R.drawable.ic_lesson_checkmark else R.drawable.ic_lesson_checkmark_grey)
            this.completedOverlay.visibility = if (completed) View.VISIBLE else View.GONE

            fillBlobs(lesson)
        }

        private fun fillBlobs(lesson: InterfaceLesson) {
            this.blobInput.backgroundTintList = if (lesson.finishedInput) green else grey

            val inflater = LayoutInflater.from(itemView.context)
            // Holders are recycled, so blobs from the previous lesson are removed before new ones
            // are added.
            this.blobsChallenge.removeAllViews()

            // Fewer than 7 challenges gives one blob each, with the first progressCurrent of them
            // green; for example, 5 challenges at progress 2 give green, green, grey, grey, grey.
            if(lesson.challenges.size < 7) {
                lesson.challenges.forEachIndexed { index, _ ->
                    val blobRaw = inflater.inflate(R.layout.view_blob, this.blobsChallenge, false)
                    blobRaw.backgroundTintList = if (index < lesson.progressCurrent) green else grey
                    this.blobsChallenge.addView(blobRaw)
                }
            } else {
                //7 or more challenges: a single blob plus a progress counter
                val blob = inflater.inflate(R.layout.view_blob, this.blobsChallenge, false)
                val text = inflater.inflate(R.layout.view_blob_progress, this.blobsChallenge, false) as TextView

                // For example, 8 challenges at 5/8 give a grey blob and the text "5/8"; the blob
                // turns green only when progressCurrent equals progressMax.
                blob.backgroundTintList = if (lesson.progressCurrent == lesson.progressMax) green else grey
                text.text = "${lesson.progressCurrent}/${lesson.progressMax}"

                this.blobsChallenge.addView(blob)
                this.blobsChallenge.addView(text)
            }

            // A recycled row drops its former lesson's request and starts grey; the processing
            // blob is only updated when the lesson has a processing uuid.
            disposable.clear()
            this.blobProcessing.backgroundTintList = grey
            lesson.processing?.uuid?.let {
                processingStatus(it)
            }
        }

        private fun processingStatus(procUuid: String) {
            val user = ChAppManager.currentUser
            // With no current user, the value -1 is compared against comment contacts.
            val userId = user?.id ?: -1

            // The request is added to the holder's disposable, so the next fillBlobs clears it;
            // distinct drops repeated emissions.
            disposable.add(RetroClient.getInstance().getProcessingCommentsById(procUuid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .distinct()
                    .subscribe({
                        // The blob turns green only if a comment's contact equals the user id; a
                        // null or empty list leaves it grey.
                        val foundUserComment = it?.firstOrNull { comment -> comment.contact == userId}

                        blobProcessing.backgroundTintList =
                                if(foundUserComment != null)
                                    green
                                else
                                    grey

                    },{
                        // A failed request leaves the blob grey, the same as no matching comment.
                        blobProcessing.backgroundTintList = grey
                    }))
        }
    }
}
