/*
 * Shows a list of comments in a RecyclerView, with each row built from a pair of a comment and its
 * number of answers. The adapter keeps one ArrayList, which addItems empties and refills before
 * redrawing every row. Each Holder binds one pair: text, author name, date, avatar, rank progress
 * and report controls. Authors are looked up through ContactsRepository by the contact uuid,
 * except that the logged-in user's own comments take their data from ChAppManager.currentUser. Row
 * taps and report taps go to the ItemClickListener given to setClickListener, and the report
 * callback's answer decides whether that row's report controls stay visible.
 */
package com.obvevik.changeapp.screens.module.lesson.processing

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
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * items is the caller's ArrayList itself, not a copy, so addItems also changes the list that was
 * passed in here.
 */
class ProcessingCommentsAdapter(
    val context: Context,
    private var items: ArrayList<Pair<InterfaceProcessingComment, Int>>
) :
    RecyclerView.Adapter<ProcessingCommentsAdapter.Holder>() {

    /**
     * Stays null until setClickListener is called, and the safe calls below make taps do nothing
     * until then.
     */
    private var clickListener: ItemClickListener? = null


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Replaces the whole contents instead of appending. notifyDataSetChanged redraws every row
     * because no difference between the old and new lists is computed.
     */
    fun addItems(data: List<Pair<InterfaceProcessingComment, Int>>) {

        items.clear()
        data.map { elem -> items.add(elem) }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        holder.bind(context, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_processing_comment, parent, false)
        return Holder(view)
    }

    /**
     * onClick receives the uuid of the tapped comment. onReport receives the comment uuid and must
     * call callback with true once the comment is reported, which hides that row's report
     * controls, or with false to keep them shown.
     */
    interface ItemClickListener {
        fun onClick(parentId: String)
        fun onReport(uuid: String, callback: (Boolean) -> Unit)
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        this.clickListener = itemClickListener
    }


    /**
     * Inner so that it can reach the adapter's clickListener. Views are looked up once per holder
     * and reused on every later bind, so each bind must reset anything the previous row set.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val commentText = itemView.findViewById<TextView>(R.id.comment_item_commentText)
        private val createdAtText = itemView.findViewById<TextView>(R.id.comment_item_createdDate)
        private val userImage = itemView.findViewById<ImageView>(R.id.comment_item_profileImage)
        private val userName = itemView.findViewById<TextView>(R.id.comment_item_userName)
        private val answerCount = itemView.findViewById<TextView>(R.id.comment_item_answerCount)
        val reportText = itemView.findViewById<TextView>(R.id.comment_item_report)
        val reportOverlay = itemView.findViewById<View>(R.id.reportOverlay)

        private val userInfoGroup = itemView.findViewById<Group>(R.id.userInfo)
        private val userProgress = itemView.findViewById<ProgressBar>(R.id.progressBar)
        private val userRank = itemView.findViewById<TextView>(R.id.rankTitle)
        private val commentNr = itemView.findViewById<TextView>(R.id.nrOfComments)

        /**
         * Holds the uuid of the comment currently bound to this row.
         */
        var parentId = ""
        var reportVisible = true

        private val calc =  AchievementPointsCalculator

        fun bind(context: Context, item: Pair<InterfaceProcessingComment, Int>) {

            val comment = item.first
            val childrenCount = item.second

            // The listener reads parentId when the tap happens, not when it is set, so setting it
            // before parentId is assigned below still sends the current comment's uuid.
            itemView.setOnClickListener {
                clickListener?.onClick(parentId)
            }

            parentId = comment.uuid

            // Precondition: a user must be logged in, because a null currentUser throws here.
            val loggedInUser = ChAppManager.currentUser!!
            val userId: Int? = comment.contact?.uuid

            // For example, 3 answers shows "(3)", while 0 answers hides the count.
            this.answerCount.text = "($childrenCount)"
            this.answerCount.visibility = if(childrenCount > 0) View.VISIBLE else View.GONE

            // Name, date, avatar and report controls are set only for comments that carry a contact
            // uuid; others show their text alone.
            if(userId != null) {
                var user = ContactsRepository.getOneById(comment.contact!!.uuid)
                // the logged-in user's own comments are shown with the local profile data
                if(loggedInUser.id == userId) {
                    user = ContractContact(
                        loggedInUser.id,
                        loggedInUser.lastName,
                        loggedInUser.firstName,
                        loggedInUser.emailAddress,
                        loggedInUser.pseudonym,
                        loggedInUser.anonymous,
                        "",
                        loggedInUser.achievementPoints,
                        loggedInUser.numberOfComments,
                        loggedInUser.image,
                        false
                    )
                }

                this.commentText?.text = comment.comment
                val firstName = user?.firstName
                val lastName = user?.lastName
                // Anonymous authors are shown by their pseudonym, and all others by first and last
                // name.
                val name = if(user?.anonymous == true) {
                    user?.pseudonym
                } else{
                    "$firstName $lastName" }
                this.userName?.text = name

                // The date is built in the device time zone with a German month name. For example,
                // 5 March at 14:07 becomes "5. März | 14:07 Uhr", with the day left unpadded and
                // the hour and minute padded to two digits.
                comment.createdAt?.let {
                    val cal: Calendar =
                        Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                    cal.time = it
                    val formattedMonth = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY)

                    val formattedDay = cal[Calendar.DAY_OF_MONTH].toString()
                    val formattedHour = cal[Calendar.HOUR_OF_DAY]
                    val formattedMinute = cal[Calendar.MINUTE]

                    val formattedTime = String.format("%02d:%02d",formattedHour, formattedMinute)

                    this.createdAtText?.text = "${formattedDay}. ${formattedMonth} | ${formattedTime} Uhr"
                }

                if(user != null){
                    // A picture is loaded only when the image string is longer than 5 characters
                    // and the author is not anonymous. Otherwise the placeholder is shown.
                    if(user.image != null && user.image!!.length > 5 && user.anonymous == false) {
                        ImageHelper.loadImage(
                            context,
                            user.image,
                            this.userImage,
                            ContextCompat.getDrawable(context, R.drawable.avatar_placeholder)
                        )
                    }else{
                        // clear cancels any Glide load still pending from this view's previous
                        // binding, so that load cannot replace the placeholder afterwards.
                        Glide.with(context).clear(userImage)
                        this.userImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))

                    }

                    if(user.anonymous){
                        this.userInfoGroup.visibility = View.GONE
                    }else{
                        this.userInfoGroup.visibility = View.VISIBLE
                    }

                    // convert turns the achievement points into a rank title and a percentage. The
                    // percentage is cut to an Int for the progress bar.
                    val rankResult = calc.convert(user.achievementPoints)

                    this.userProgress.progress = rankResult.percentage.toInt()
                    this.userRank.text = rankResult.rank
                    this.commentNr.text = "${user.numberOfComments} Beiträge"



                }else{
                    Glide.with(context).clear(userImage)
                    this.userImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))

                }
                // Comments that are already reported show no report controls.
                reportVisible = !comment.reported
                this.reportText?.visibility =  if(reportVisible) View.VISIBLE else View.GONE
                this.reportOverlay.visibility = if(reportVisible) View.VISIBLE else View.GONE
                this.reportOverlay.setOnClickListener {
                    // The row stays in its current state until the listener answers. An answer of
                    // true hides the report text and overlay, and false keeps them shown.
                    clickListener?.onReport(comment.uuid) {reported ->
                        reportVisible = !reported
                        this.reportText?.visibility =  if(reportVisible) View.VISIBLE else View.GONE
                        this.reportOverlay?.visibility = if(reportVisible) View.VISIBLE else View.GONE
                    }
                }
            } else {
                // A comment without a contact shows its text alone, with no author, date or report.
                this.commentText?.text = comment.comment
                // Name and date are cleared explicitly because a reused holder could still show
                // the previous row's values.
                this.userName?.text = ""
                this.createdAtText?.text = ""
                Glide.with(context).clear(userImage)
                this.userImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))
                this.userInfoGroup.visibility = View.GONE
                this.reportText?.visibility = View.GONE
                this.reportOverlay.visibility = View.GONE
            }




        }
    }

}
