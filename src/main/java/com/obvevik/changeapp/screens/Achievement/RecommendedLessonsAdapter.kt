/*
 * Shows a list of lessons in a RecyclerView, one row per lesson with its title, and passes the
 * tapped lesson to the caller's onClick callback.
 */
package com.obvevik.changeapp.screens.Achievement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.R

class RecommendedLessonsAdapter (
        private val lessons: List<InterfaceLesson> = mutableListOf(),
        private val onClick: (InterfaceLesson) -> Unit
) : RecyclerView.Adapter<RecommendedLessonsAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
            = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_lesson_related, parent, false))

    override fun getItemCount(): Int {
        return lessons.count()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A position outside the list leaves the row showing whatever it was last bound to.
        if (position < 0 || lessons.count() <= position) return

        holder.title.text = lessons[position].title

        // The lambda reads lessons[position] when tapped, using the position captured at bind
        // time.
        holder.itemView.setOnClickListener { onClick(lessons[position]) }
    }

    inner class VH (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }
}
