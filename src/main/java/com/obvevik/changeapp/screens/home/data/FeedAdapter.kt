/*
 * Shows the home feed as a mixed list of cards, where each item's numeric type chooses both its
 * layout and how its row is filled and wired. addItems swaps in a new list and redraws it.
 * RecyclerView then asks getItemViewType for the item's type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder hands the item to Holder.bind. bind attaches a click
 * listener and calls one of the private item* helpers to fill the views. Clicks record the tapped
 * position in the view model, mark most items read in PrefsHelper, then open a fragment through
 * MainActivity.loadFragment or start an activity, so the context given to the adapter must be a
 * MainActivity or the cast throws.
 */
package com.obvevik.changeapp.screens.home.data

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.contact.ContactDetailsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeDetailFragment
import com.obvevik.changeapp.screens.news.NewsDetailFragment
import com.obvevik.changeapp.screens.news.NewsRepository
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * context is used both to load images and resources and as the navigation host in click handlers;
 * vm only receives the tapped position.
 */
class FeedAdapter(val context: Context, var vm: HomeViewModel, feedItems: List<ContractFeedItem>) :
    RecyclerView.Adapter<FeedAdapter.Holder>() {
    /**
     * Holds the displayed list; it is only ever replaced as a whole by addItems, never changed in
     * place.
     */
    private var feedItems: List<ContractFeedItem> = feedItems

    /**
     * Inner so it can reach vm, the adapter's itemCount and the private fill helpers.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs on every bind, so a recycled view gets a new listener capturing the current item
         * each time. A type with no branch here still gets the news layout from
         * onCreateViewHolder, but no text and no listener.
         */
        fun bind(myContext: Context, item: ContractFeedItem) {
            when (item.type) {
                -1 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            // adapterPosition is -1 while the holder is being removed or the data
                            // is changing, so this check skips navigation for a stale tap;
                            // itemCount here resolves to the adapter's count.
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                (myContext as MainActivity).loadFragment(
                                    NewsDetailFragment.newInstance(item.detailsUuid)
                                )
                            }
                        }
                    }
                    // News items are not marked read on click, unlike most other types.
                    itemActionNews(item, itemView)
                }
                1 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            // Marking read happens before the position check, so the item is
                            // recorded as read even when navigation is skipped.
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                (myContext as MainActivity).loadFragment(
                                    ChallengeDetailFragment.newInstance(item.detailsUuid)
                                )
                            }
                        }
                    }
                    itemActionChallenge(item, itemView)
                }
                2 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                (myContext as MainActivity).loadFragment(
                                    AboutMeFragment()
                                )
                            }
                        }
                    }
                    itemActionRankUp(item, itemView)
                }
                3 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                (myContext as MainActivity).loadFragment(
                                    ModuleDetailFragment.newInstance(item.detailsUuid),
                                    tag = "popStop"
                                )
                            }
                        }
                    }
                    itemActionModule(item, itemView)
                }
                4 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                (myContext as MainActivity).loadFragment(
                                    LessonFragment.newInstance(
                                        item.detailsUuid,
                                        item.title
                                    )
                                )
                            }
                        }
                    }
                    // Type 4 shares the module layout and filler with type 3 but opens a
                    // LessonFragment with the item's id and title.
                    itemActionModule(item, itemView)
                }
                5 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                // detailsUuid is parsed as an Int for the USER_ID extra; toInt
                                // throws NumberFormatException if it isn't a plain decimal
                                // integer.
                                val i = Intent(myContext, ContactDetailsActivity::class.java)
                                i.putExtra("USER_ID", item.detailsUuid.toInt())
                                (myContext as MainActivity).startActivity(i)


                            }
                        }
                    }
                    itemContactAction(item, itemView)
                }
                -2 -> {
                    // The load-more row fills its own title here instead of using a helper and
                    // never marks anything read.
                    val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
                    tvTitle.text = item.title
                    itemView.setOnClickListener {
                        itemView.apply {
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                // The item's subtitle is what is passed to loadMore, so for this
                                // type subtitle carries the paging argument, not display text.
                                HomeFeedRepository.loadMore(item.subtitle)
                            }
                        }
                    }
                }
                6 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)

                                // For types 6 and 7 the comment id travels in item.description;
                                // the !! throws NullPointerException inside the click if no
                                // comment matches.
                                var comment =
                                    LessonsRepository.getOneByCommentId(item.description)!!
                                (myContext as MainActivity).loadFragment(
                                    ProcessingFragment.newInstance(
                                        comment.uuid
                                    )
                                )

                            }
                        }
                    }
                    itemNewAnswerOnCommentAction(item, itemView)
                }
                7 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                var comment =
                                    LessonsRepository.getOneByCommentId(item.description)!!
                                (myContext as MainActivity).loadFragment(
                                    ProcessingFragment.newInstance(
                                        comment.uuid
                                    )
                                )


                            }
                        }
                    }
                    itemNewAnswerOnCommentAction(item, itemView)
                }
                8 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                // Type 8 looks the lesson up by detailsUuid and opens it with a
                                // third argument of true; lesson!! throws if the lookup returns
                                // null.
                                var lesson =
                                    LessonsRepository.getOneById(
                                        item.detailsUuid
                                    )
                                (myContext as MainActivity).loadFragment(
                                    LessonFragment.newInstance(
                                        lesson!!.uuid, lesson.title, true
                                    )
                                )

                            }
                        }
                    }
                    // Types 6, 7 and 8 share the new-post layout and fill only title and
                    // description.
                    itemNewAnswerOnCommentAction(item, itemView)
                }
                9 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            // Here the position check guards only the view model update; the stamp
                            // and navigation below run even for a stale tap.
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                            }
                            PrefsHelper.setProfileImageStamp(myContext)
                            (myContext as MainActivity).loadFragment(
                                AboutMeFragment()
                            )
                        }
                    }
                }
                55 -> {
                    itemView.setOnClickListener {
                        itemView.apply {
                            PrefsHelper.setItemRead(item.detailsUuid)
                            if (adapterPosition >= 0 && itemCount > adapterPosition) {
                                vm.setFeedScrollActiveItemPosition(adapterPosition)
                                val contactIds = ArrayList<Int>()
                                // detailsUuid holds space-separated contact ids: "12 7  x" gives
                                // [12, 7], because the empty piece is skipped and "x" fails toInt
                                // and is only logged.
                                item.detailsUuid.split(' ').forEach() {
                                    if (it.isNotBlank()) {
                                        try {
                                            contactIds.add(it.toInt())
                                        } catch (e: Exception) {
                                            Timber.log(0, "Couldn't convert number to int")
                                        }

                                    }
                                }
                                (myContext as MainActivity).loadFragment(ContactFragment.newInstance(true, contactIds))

                            }
                        }
                    }
                    // Grouped contacts reuse the contact filler, which loads an avatar only for
                    // type 5, so this card gets title and description alone.
                    itemContactAction(item, itemView)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Several types share a layout (3 and 4, and 6, 7 and 8), but each type stays a separate
        // view type, so RecyclerView keeps separate recycle pools for them.
        val resId = when (viewType) {
            -1 -> R.layout.item_feed_news
            1 -> R.layout.item_feed_active_challenge
            2 -> R.layout.item_feed_rankup
            3 -> R.layout.item_feed_module
            4 -> R.layout.item_feed_module
            5 -> R.layout.item_feed_new_contact
            -2 -> R.layout.item_feed_load_more
            6 -> R.layout.item_feed_new_post
            7 -> R.layout.item_feed_new_post
            8 -> R.layout.item_feed_new_post
            9 -> R.layout.item_feed_reminder
            55 -> R.layout.item_feed_new_contact_grouped
            else -> R.layout.item_feed_news
        }
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        return Holder(LayoutInflater.from(parent.context).inflate(resId, parent, false))
    }

    fun addItems(items: List<ContractFeedItem>) {
        // toList makes a new list, so later changes to the caller's list don't reach the adapter
        // until addItems is called again; notifyDataSetChanged rebinds every visible row.
        feedItems = items.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return feedItems.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Passes the adapter's context, not the parent's, which is what the MainActivity casts in
        // bind rely on.
        holder.bind(context, feedItems[position])
    }

    override fun getItemViewType(position: Int): Int {
        // The item type doubles as the view type, tying getItemViewType, onCreateViewHolder and
        // bind to the same numbering.
        return feedItems[position].type
    }

    /**
     * Fills the challenge card: the subtitle goes into the lesson name, and the image loads into
     * the background with the news placeholder.
     */
    private fun itemActionChallenge(item: ContractFeedItem, itemView: View) {
        val tvTitle = itemView.findViewById<TextView>(R.id.title)
        val tvDescription = itemView.findViewById<TextView>(R.id.challengeDescription)
        val tvTitleLesson = itemView.findViewById<TextView>(R.id.lessonName)
        val ivBackground = itemView.findViewById<ImageView>(R.id.itemBackgroundImage)
        tvTitle.text = item.title
        tvTitleLesson.text = item.subtitle
        tvDescription.text = item.description
        ImageHelper.loadImage(
            context,
            item.image,
            ivBackground,
            context.resources.getDrawable(R.drawable.news_placeholder)
        )
    }

    private fun itemContactAction(item: ContractFeedItem, itemView: View) {
        val tvTitle = itemView.findViewById<TextView>(R.id.title)
        val tvDescription = itemView.findViewById<TextView>(R.id.description)
        tvTitle.text = item.title
        tvDescription.text = item.description
        // Only plain contact cards have a contactImage view to fill; the grouped layout is not
        // searched for one.
        if (item.type == 5) {
            val civContactImage = itemView.findViewById<CircleImageView>(R.id.contactImage)
            ImageHelper.loadImage(
                context,
                item.image,
                civContactImage,
                context.resources.getDrawable(R.drawable.avatar_placeholder)
            )
        }
    }

    /**
     * Used for types 6, 7 and 8; sets only text, so these cards show no image from the item.
     */
    private fun itemNewAnswerOnCommentAction(item: ContractFeedItem, itemView: View) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvCardTitle)
        val tvDescription = itemView.findViewById<TextView>(R.id.tvDescription)
        tvTitle.text = item.title
        tvDescription.text = item.description
    }


    /**
     * Used for types 3 and 4; the layout ids match those of the new-post filler, plus a background
     * image.
     */
    private fun itemActionModule(item: ContractFeedItem, itemView: View) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvCardTitle)
        val tvDescription = itemView.findViewById<TextView>(R.id.tvDescription)
        val ivBackground = itemView.findViewById<ImageView>(R.id.itemBackgroundImage)
        tvTitle.text = item.title
        tvDescription.text = item.description
        ImageHelper.loadImage(
            context,
            item.image,
            ivBackground,
            context.resources.getDrawable(R.drawable.news_placeholder)
        )
    }

    /**
     * The title and texts come from the feed item, but the date and background image come from a
     * NewsRepository lookup by detailsUuid.
     */
    private fun itemActionNews(item: ContractFeedItem, itemView: View) {
        val tvDD = itemView.findViewById<TextView>(R.id.newsItemDateDay)
        val tvMM = itemView.findViewById<TextView>(R.id.newsItemDateMonth)
        val tvTitle = itemView.findViewById<TextView>(R.id.newsTitle)
        val tvHeadline = itemView.findViewById<TextView>(R.id.newsSubtitle)
        val tvSubtitle = itemView.findViewById<TextView>(R.id.newsTeaser)
        val ivBackground = itemView.findViewById<ImageView>(R.id.newsItemBackground)
        tvTitle.text = item.title
        tvHeadline.text = item.subheadline
        tvSubtitle.text = item.subtitle
        val news = NewsRepository.getOneById(item.detailsUuid)
        // If the news is missing or has no event date, the date views and background are left
        // untouched by this bind.
        if (news?.eventDate != null) {
            // Default time zone, so the day shown is the local calendar day of the event.
            val calendar = Calendar.getInstance(
                TimeZone
                    .getDefault(),
                Locale.getDefault()
            )
            calendar.time = news.eventDate!!
            // The month name is always German whatever the device locale, and the day is not
            // zero-padded: an event on the 5th shows "5".
            val monthName: String = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.GERMANY)
            val day: String = calendar[Calendar.DAY_OF_MONTH].toString()
            // The safe calls skip the assignment if the layout has no view with that id.
            tvMM?.text = monthName
            tvDD?.text = day

            // The image uses news.image from the repository, not item.image.
            ImageHelper.loadImage(context, news.image, ivBackground, context.resources.getDrawable(R.drawable.news_placeholder))
        }
    }

    /**
     * item.description carries a point total as text; it is converted to rank, level and progress
     * only while a current user exists.
     */
    private fun itemActionRankUp(item: ContractFeedItem, itemView: View) {
        val tvTitle = itemView.findViewById<TextView>(R.id.title)
        val tvDescription = itemView.findViewById<TextView>(R.id.itemDescription)
        val tvModuleRank = itemView.findViewById<TextView>(R.id.itemModuleRank)
        val tvRank = itemView.findViewById<TextView>(R.id.itemRank)
        val pbBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        tvTitle.text = item.title
        if (ChAppManager.currentUser != null) {
            // Any exception, such as a non-numeric description, is swallowed, leaving only the
            // title set on this card.
            try {
                val rankInfo =
                    AchievementPointsCalculator.convert(
                        item.description
                            .toInt()
                    )
                val rank: String = rankInfo.rank
                val level: Int = rankInfo.level
                // The percentage is converted to Int because ProgressBar.progress takes an Int.
                val percentage: Int = rankInfo.percentage.toInt()
                tvModuleRank?.text = "Level $level"
                tvRank?.text = rank
                pbBar?.progress = percentage
                // With rank "Gold" this builds the you_have string, a space, "Gold", a space, the
                // reached string and then "!".
                tvDescription.text =
                    context.resources.getString(R.string.you_have) + " " + rank + " " + context.resources.getString(
                        R.string.reached
                    ) + "!"
            } catch (e: Exception) {
            }
        }
    }
}
