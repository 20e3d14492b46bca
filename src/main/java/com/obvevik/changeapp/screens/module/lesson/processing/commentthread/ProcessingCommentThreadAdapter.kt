/*
 * Shows a list of comments in a RecyclerView. Each row shows the text, a 1-based "#n" index, the
 * author's name or pseudonym, a German-style timestamp, an avatar, a rank progress bar and a post
 * count. addItems replaces every row and redraws the whole list. Each bind looks up the author in
 * ContactsRepository, or builds the profile from the signed-in user when the ids match. Row taps
 * and report taps go to one adapter-wide CommentClickListener. The listener is read at tap time,
 * so it may be set after rows are bound.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.commentthread

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.Achievement.data.RankResult
import com.obvevik.changeapp.screens.aboutme.data.ContractUser
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ProcessingCommentThreadAdapter(val context: Context, private var items: ArrayList<InterfaceProcessingComment>) : RecyclerView.Adapter<ProcessingCommentThreadAdapter.Holder>() {

    /**
     * Null until setClickListener is called; until then, taps on rows and on the report overlay do
     * nothing.
     */
    private var clickListener: CommentClickListener? = null
    override fun getItemCount() = items.size
    /**
     * Clears and refills the same ArrayList that was passed to the constructor, so the caller's
     * list changes too.
     */
    fun addItems(data: List<InterfaceProcessingComment>) {
        items.clear()
        for (item in data) {
            items.add(item)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Passes the adapter's own context rather than the parent's, so image loading and
        // resources use the context given at construction.
        holder.bind(context, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProcessingCommentThreadAdapter.Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_processing_subcomment, parent, false)
        return Holder(view)
    }

    fun setClickListener(itemClickListener: CommentClickListener) {
        clickListener = itemClickListener
    }
    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {

        private val commentText = v.findViewById<TextView>(R.id.comment_item_commentText)
        private val createdAtText = v.findViewById<TextView>(R.id.comment_item_createdDate)
        private val userImage = v.findViewById<ImageView>(R.id.comment_item_profileImage)
        private val userName = v.findViewById<TextView>(R.id.comment_item_userName)
        private val answerIndex = v.findViewById<TextView>(R.id.comment_item_answerIndex)
        val reportText = v.findViewById<TextView>(R.id.comment_item_report)
        val reportOverlay = v.findViewById<View>(R.id.reportOverlay)
        private val userInfoGroup = v.findViewById<Group>(R.id.userInfo)
        private val userProgress = v.findViewById<ProgressBar>(R.id.progressBar)
        private val userRank = v.findViewById<TextView>(R.id.rankTitle)
        private val commentNr = v.findViewById<TextView>(R.id.nrOfComments)
        private var parentId = ""
        var reportVisible = true

        private val calc = AchievementPointsCalculator

        fun bind(context: Context, item: InterfaceProcessingComment) {
            var contact: ContractContact? = null
            // The lambda captures the variable contact, not its current value, so a tap sees the
            // author resolved further down. adapterPosition + 1 is read at tap time and matches
            // the "#n" label.
            itemView.setOnClickListener { clickListener?.onClick(contact, adapterPosition + 1) }
            parentId = item.uuid
            // A signed-in user is required whenever a row binds; if currentUser is null, the !!
            // throws.
            val currentUser: ContractUser = ChAppManager.currentUser!!

            val contactUuid = item.contact?.uuid
            // Comments without a contact are bound without an author.
            if (contactUuid != null) {
                contact = ContactsRepository.getOneById(item.contact!!.uuid)
                // When the author is the signed-in user, the repository result is replaced by a
                // contact built from the user's own profile.
                if (currentUser.id == contactUuid) {
                    contact = ContractContact(currentUser.id, currentUser.lastName, currentUser.firstName, currentUser.emailAddress, currentUser.pseudonym, currentUser.anonymous, "", currentUser.achievementPoints, currentUser.numberOfComments, currentUser.image, false)
                }
            }
            commentText?.text = item.comment
            answerIndex?.text = "#" + (adapterPosition + 1).toString()
            // For example, "Anna" and "Berg" give "Anna Berg". An anonymous author shows the
            // pseudonym, and a comment with no contact shows an empty name.
            var tempName = contact?.let { it.firstName + " " + it.lastName } ?: ""
            if (contact?.anonymous == true) {
                tempName = contact.pseudonym
            }
            userName?.text = tempName

            item.createdAt?.let {
                val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                calendar.time = it
                val dayOfMonth: String = calendar.get(Calendar.DAY_OF_MONTH).toString()
                // An abbreviated German month name.
                val displayName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.GERMANY)
                val hour = calendar[Calendar.HOUR_OF_DAY]
                val minute = calendar[Calendar.MINUTE]
                // Hours and minutes are zero-padded, so 9:05 is shown as "09:05".
                val formattedTime = String.format("%02d:%02d", hour, minute)
                createdAtText?.text = "$dayOfMonth. $displayName | $formattedTime Uhr"
            }

            contact?.let { contactProfile ->
                val profileImage = contactProfile.image
                // A photo is loaded only when the image string is longer than five characters and
                // the author is not anonymous. Otherwise the placeholder is shown.
                if (profileImage != null && profileImage.length > 5 && contactProfile.anonymous != true) {
                    ImageHelper.loadImage(context, contactProfile.image, userImage, ContextCompat.getDrawable(context, R.drawable.avatar_placeholder))
                } else {
                    // Clearing first cancels any Glide load still pending from this recycled
                    // view's previous row. Without it, that load could finish later and overwrite
                    // the placeholder.
                    Glide.with(context).clear(userImage)
                    userImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))
                }
                if (contactProfile.anonymous) {
                    userInfoGroup.visibility = View.GONE
                }
                else {
                    userInfoGroup.visibility = View.VISIBLE
                }
                val result: RankResult = calc.convert(contactProfile.achievementPoints)

                // The rank percentage sets the progress bar directly; any fraction is dropped by
                // toInt.
                userProgress.progress = result.percentage.toInt()
                userRank.text = result.rank
                commentNr.text = contactProfile.numberOfComments.toString() + " Beiträge"
            } ?: run {
                Glide.with(context).clear(userImage)
                userImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))
                userInfoGroup.visibility = View.GONE
            }
            // This flag is reset from item.reported on every bind, so a recycled holder does not
            // carry over the previous row's report state.
            reportVisible = !item.reported

            reportText.visibility = if (reportVisible) View.VISIBLE else View.GONE
            reportOverlay.visibility = if (reportVisible) View.VISIBLE else View.GONE

            reportOverlay.setOnClickListener {
                // The listener receives this comment's uuid and a callback. Calling it with true
                // hides the report text and overlay, and calling it with false shows them again.
                clickListener?.onReport(item.uuid) { hiddenResponse ->
                    reportVisible = !hiddenResponse
                    reportText.visibility = if (reportVisible) View.VISIBLE else View.GONE
                    reportOverlay.visibility = if (reportVisible) View.VISIBLE else View.GONE

                }
            }
        }
    }
    /**
     * onClick receives the resolved author, which may be null, and the 1-based row index. onReport
     * receives the comment uuid and the callback that updates the report controls.
     */
    interface CommentClickListener {
        fun onClick(contact: ContractContact?, index: Int)
        fun onReport(uuid: String, onReported: (hidden: Boolean) -> Unit)
    }
}
