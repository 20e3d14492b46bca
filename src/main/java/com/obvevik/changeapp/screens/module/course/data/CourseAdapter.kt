/*
 * Binds a list of courses to RecyclerView rows. The adapter owns its list, and addItems replaces
 * the whole list at once. Each row shows a numbered label, the title, the lesson count, the
 * progress and an image. Tapping a row passes that course's uuid to the onClick callback given at
 * construction.
 */
package com.obvevik.changeapp.screens.module.course.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper

/**
 * If a list is passed in rather than using the default, addItems will clear and refill that
 * caller's list.
 */
class CourseAdapter(private val mItems: ArrayList<ContractCourse> = ArrayList(),
                    val onClick: (String) -> Unit):
    RecyclerView.Adapter<CourseAdapter.VH>() {

    /**
     * Add Items and update View
     */
    fun addItems(items: List<ContractCourse>) {
        mItems.clear()
        mItems.addAll(items)
        // Every row is rebound without item animations, because the update does not say which
        // items changed.
        notifyDataSetChanged()
    }

    inner class VH(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val img: ImageView = itemView.findViewById<ImageView>(R.id.courseIv)
        private val label: TextView = itemView.findViewById<TextView>(R.id.courseLabel)
        private val title: TextView = itemView.findViewById<TextView>(R.id.courseTitle)
        private val lessonCount: TextView = itemView.findViewById<TextView>(R.id.lessonCount)
        private val progress: TextView = itemView.findViewById<TextView>(R.id.progress)
        /**
         * The placeholder drawable is loaded once per view holder and reused on every bind.
         */
        private val placeholder = ContextCompat.getDrawable(itemView.context, R.drawable.news_placeholder)
        /**
         * Bind Data to View
         */
        fun bind(model: ContractCourse) {
            // Set OnClickListener
            itemView.setOnClickListener{
                // The listener is replaced on each bind, so a recycled row always reports the uuid
                // of the course it currently shows.
                onClick(model.uuid)
            }
            // 1. Set the corresponding Label depending on the item's position
            val labelText = itemView.context.getString(R.string.course_label)
            // The number is the row's position plus one, joined with no separator. For example,
            // the third row (position 2) gets the label string followed by "3".
            label.text = (labelText + (adapterPosition + 1))
            // 2. Set course title
            title.text = model.title
            // 3. Set Lesson Count
            lessonCount.text = "${model.lessons.size} Lessons"
            // 4. Set Progress
            progress.text = "${model.progress} ${model.progressIndicator}"
            // 5. Load image
            ImageHelper.loadImage(itemView.context, model.image, img, placeholder)
        }
    }

    // Inflate the course item View into VH
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_course, parent, false)
        return VH(view)
    }
    // Get ContractCourse data for respective View
    override fun onBindViewHolder(holder: VH, position: Int) {
        // Adapter positions map one-to-one onto mItems indices.
        holder.bind(mItems[position])
    }

    // Get quantity of courses
    override fun getItemCount(): Int {
        return mItems.size
    }

}
