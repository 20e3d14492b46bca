/*
 * Turns each challenge into a row with its subheadline and a completion image. A tap asks the
 * hosting MainActivity to open ChallengeDetailFragment for that challenge's uuid. By default the
 * adapter reads the caller's list directly, until addItems swaps in another one.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceChallenge
import com.obvevik.changeapp.R

class ChallengeRecycleViewAdapter(
    val context: Context,
    private var challenges: List<InterfaceChallenge>,
    val parentLesson: String
) : RecyclerView.Adapter<ChallengeRecycleViewAdapter.Holder>() {

    override fun getItemCount(): Int {
        return challenges.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(context, challenges[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_challenge_main, parent, false)
        return Holder(view)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Nullable lookups combine with the `?.` calls below, so a layout without one of these
         * views leaves that part unset instead of failing.
         */
        private val title: TextView? = itemView.findViewById(R.id.title)
        val description: TextView? = itemView.findViewById(R.id.descriptionTextView)
        val successImage: ImageView? = itemView.findViewById(R.id.successImageView)

        fun bind(context: Context, challenge: InterfaceChallenge) {
            // The listener is reassigned on every bind, so a recycled row opens the challenge it
            // currently shows. The context must be a MainActivity, or the cast throws.
            itemView.setOnClickListener {
                val ap = adapterPosition
                val count = itemCount
                // adapterPosition is -1 (NO_POSITION) while a row is being removed or not yet laid
                // out, so this range check drops such taps.
                if (ap in 0 until count) {
                    (context as MainActivity).loadFragment(
                        ChallengeDetailFragment.newInstance(
                            challenge.uuid
                        )
                    )
                }
            }

            title?.text = challenge.subheadline

            // Both branches set the image, so a recycled row never keeps the check state of the
            // challenge it showed before.
            if (challenge.completed) {
                successImage?.background = context.resources.getDrawable(R.drawable.checkhaken)
            } else {
                successImage?.background = context.resources.getDrawable(R.drawable.check)
            }
        }
    }

    /**
     * Replaces the list reference, so after this call the adapter no longer reads the list the
     * fragment passed in.
     */
    fun addItems(data: List<InterfaceChallenge>) {
        challenges = data
        notifyDataSetChanged()
    }
}
