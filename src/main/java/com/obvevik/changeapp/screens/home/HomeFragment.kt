/*
 * Shows the home feed in a swipe-to-refresh list, loading it through an activity-scoped
 * HomeViewModel when the view is created, on pull-to-refresh, and when a matching push broadcast
 * arrives. onCreateView must run first, because it sets up the view model, views and adapter that
 * onResume, onRefresh and the receiver rely on. Each load filters the result, may put a reminder
 * row at the top and post a matching notification, updates the app-wide unread counter shown by
 * MainActivity, and then passes the list to FeedAdapter. The scroll position is kept in the view
 * model, so it survives recreation of this view.
 */
package com.obvevik.changeapp.screens.home

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.home.data.ContractFeedItem
import com.obvevik.changeapp.screens.home.data.FeedAdapter
import com.obvevik.changeapp.screens.home.data.HomeViewModel
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.splash.SplashScreenActivity

class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var v: View
    private lateinit var vm: HomeViewModel

    private lateinit var feedRecyclerView: RecyclerView
    private lateinit var feedSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var feedAdapter: FeedAdapter

    /**
     * Matches the push-message receive action only for broadcasts that carry this app's package
     * name as a category.
     */
    private val filter =
        IntentFilter("com.google.android.c2dm.intent.RECEIVE").apply {
            addCategory("com.obvevik.changeapp")
        }

    // Reloads the feed when a push message arrives
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            vm.getCurrentFeed(forceUpdate = true)
        }
    }

    override fun onRefresh() {
        prepareFeed(true)
    }

    override fun getToolbarTitle(): Int? = R.string.navigation_bottom_home

    override fun onResume() {
        super.onResume()

        // Restores the position stored in the view model, and a forced load stores 0 there.
        feedRecyclerView.scrollToPosition(vm.getFeedScrollActiveItemPosition())

        // Registered on every resume and removed in onStop. The catch there covers a stop with no
        // registration in place.
        ContextWrapper(context).registerReceiver(mReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        try {
            ContextWrapper(context).unregisterReceiver(mReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered, can be ignored.
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.fragment_home, container, false)

        // Scoped to the host activity, so the feed and scroll state outlive this fragment's view
        // and need an attached activity.
        vm = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)

        feedRecyclerView = v.findViewById(R.id.feedRecylerView)
        feedSwipeRefreshLayout = v.findViewById(R.id.feedSwipeRefreshLayout)

        feedSwipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is cleared after the view is laid out. The observer clears it
        // again whenever a result arrives.
        feedSwipeRefreshLayout.post { feedSwipeRefreshLayout.isRefreshing = false }

        prepareFeedAdapter()
        prepareFeed(true)

        return v
    }

    private fun prepareFeed(forceUpdate: Boolean = false) {
        // Decided once per load: the notification clears the stamp, and every result of this load
        // keeps the reminder row.
        val showReminder = PrefsHelper.shouldShowReminder(context!!)
        if (showReminder) createReminderNotification()
        // One observer per view: a refresh replaces this view's earlier one.
        vm.getCurrentFeed(forceUpdate).apply { removeObservers(viewLifecycleOwner) }.observe(viewLifecycleOwner, object : Observer<List<ContractFeedItem>?> {
            override fun onChanged(result: List<ContractFeedItem>?) {
                if (result != null) {
                    var feedItems = mutableListOf<ContractFeedItem>()
                    var readItems = mutableListOf<ContractFeedItem>()
                    result.forEach {
                        // Type 1 items stay only when LessonsRepository has a lesson for their
                        // detailsUuid. Items of every other type pass through unchanged.
                        if (it.type == 1) {
                            if (LessonsRepository.getLesson(it.detailsUuid) != null)
                                feedItems.add(it)
                            readItems.add(it)
                        } else
                            feedItems.add(it)
                    }
                    if (showReminder) {
                        feedItems.add(0, ContractFeedItem("", 9, "", "", 0L, "", ""))
                    }
                    // Example: the result holds a type 1 item with a known lesson, a type 1 item
                    // with no lesson, and a type 0 item, and the reminder is due. The list becomes
                    // [type 9, type 1, type 0]. If none of these is marked read, the counter below
                    // is 2, because it excludes the type 0 item.
                    feedItems =
                            feedItems.filterNot { PrefsHelper.isItemRead(it.detailsUuid) } as
                                    MutableList<ContractFeedItem>
                    ChApp.UNREAD_COUNTER_NEWS = feedItems.filter { it.type > 0 }.size
                    (activity as MainActivity).updateNewNewsNotification()
                    feedAdapter.addItems(feedItems)
                    if (forceUpdate)
                        vm.setFeedScrollActiveItemPosition(0)
                }

                // This also runs for a null result, so a failed load still stops the refresh
                // spinner.
                feedSwipeRefreshLayout.isRefreshing = false
            }
        })
    }

    private fun prepareFeedAdapter() {
        // Starts with an empty list, and each load supplies its items through addItems.
        feedAdapter = FeedAdapter(activity!!, vm, ArrayList())
        feedRecyclerView.adapter = feedAdapter

        feedRecyclerView.layoutManager = LinearLayoutManager(activity!!)
        feedRecyclerView.setHasFixedSize(true)
    }

    private fun createReminderNotification() {
        val intent = Intent(context, SplashScreenActivity::class.java)
        intent.action = "REMINDER"
        // Clearing the task means a tap restarts the app from the splash screen, carrying the
        // REMINDER action.
        intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val resumeIntent = PendingIntent.getActivity(context, 9, intent, 0)
        // The package name serves as the notification channel id.
        val builder = NotificationCompat
                .Builder(
                        context!!,
                        context!!.packageName
                )
                .setContentIntent(resumeIntent)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(resources.getString(R.string.feed_reminder_take_photo_title))
                .setStyle(NotificationCompat.BigTextStyle().bigText(
                        resources.getString(R.string.feed_reminder_take_photo_description)
                ))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(context!!)

        notificationManager.notify(9, builder.build())
        PrefsHelper.setProfileImageStamp(context!!, -1)
    }

}
