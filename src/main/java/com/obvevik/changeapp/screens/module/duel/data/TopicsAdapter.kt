/*
 * Shows a fixed list of topics as buttons, of which the user picks one. The chosen position lives
 * in currentSelected. A click stores it, reports the topic through onSelect, and redraws every row
 * so each button recolours itself. Each row takes one of three looks: chosen, unchosen while
 * another topic is chosen, and idle before any choice.
 */
package com.obvevik.changeapp.screens.module.duel.data

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.R

class TopicsAdapter(private val mItems: List<Topic>, val onSelect: (Topic) -> Unit) :
    RecyclerView.Adapter<TopicsAdapter.VH>() {
    /**
     * -1 means nothing is chosen. The property is public, so a value set from outside takes effect
     * on the next rebind.
     */
    var currentSelected = -1

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val button: Button = view.findViewById(R.id.btnTopic)
        private val blue = ColorStateList.valueOf(itemView.resources.getColor(R.color.duelBlue))
        private val grey = ColorStateList.valueOf(itemView.resources.getColor(R.color.duelDisabled))
        private val white = ColorStateList.valueOf(itemView.resources.getColor(R.color.colorWhite))
        private val bgGrey = ColorStateList.valueOf(itemView.resources.getColor(R.color.quizUnselected))

        fun bind(topic: Topic, pos: Int) {
            // 1 = this topic selected, 0 = another topic selected, -1 = nothing selected yet
            val type = when {
                pos == currentSelected -> 1
                currentSelected != -1 -> 0
                else -> -1
            }
            // currentSelected is set before notifyDataSetChanged so the rebind sees the new
            // choice. All rows are redrawn because the previously chosen row must also change
            // look.
            button.setOnClickListener {
                currentSelected = pos
                onSelect(topic)
                notifyDataSetChanged()
            }
            button.text = topic.name
            // Chosen gives a blue background with white text and icons. Another topic chosen gives
            // a grey background with grey text. Nothing chosen gives a grey background with blue
            // text.
            button.backgroundTintList = tint(type, blue, bgGrey, bgGrey)
            button.setTextColor(tint(type, white, grey, blue))
            // Entries of compoundDrawables can be null, hence the safe call.
            button.compoundDrawables.forEach { it?.setTintList(tint(type, white, grey, blue)) }
        }

        /**
         * Any type other than 1 or -1 (here only 0) picks inactive.
         */
        private fun tint(type: Int, active: ColorStateList, inactive: ColorStateList, idle: ColorStateList) = when (type) {
                1 -> active
                -1 -> idle
                else -> inactive
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_duel_topic,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(mItems[position], position)
    }
}
