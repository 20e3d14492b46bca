/*
 * Shows two chat tabs, the public and private thread lists from the chat SDK's UI provider, in a
 * ViewPager linked to a TabLayout. onCreateView builds the pager and its adapter and links the tab
 * strip to them. Each time a tab is selected, it tells each SDK fragment whether its own tab is
 * now the visible one. currTab holds a tab index to switch to on the next resume, where -1 means
 * no switch is pending, and it is cleared after use.
 */
package com.obvevik.changeapp.screens.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import co.chatsdk.core.session.ChatSDK
import co.chatsdk.ui.main.BaseFragment as ChatBaseFragment

import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.BaseFragment

class ChatContainerFragment : BaseFragment() {

    private lateinit var viewPager : ViewPager

    override fun getToolbarTitle(): Int? {
        return R.string.navigation_bottom_publicchat
    }

    var currTab = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        val view = inflater.inflate(R.layout.fragment_chat_container, container, false)
        viewPager = view.findViewById(R.id.viewPager)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        // The child fragment manager is used because the pages are nested inside this fragment.
        // With this behavior only the shown page reaches RESUMED, while the other page stops at
        // STARTED.
        val adapter = TabAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, context)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if(tab == null) return
                // Position 0 is public and 1 is private, matching getItem, so exactly one fragment
                // gets true. The as? casts skip any fragment that is not the SDK BaseFragment.
                val pos = tab.position
                (ChatSDK.ui()?.publicThreadsFragment() as? ChatBaseFragment)?.setTabVisibility(pos == 0)
                (ChatSDK.ui()?.privateThreadsFragment() as? ChatBaseFragment)?.setTabVisibility(pos == 1)

            }
        })

        return view
    }

    override  fun onResume() {
        super.onResume();
        if(currTab != -1){
            viewPager.setCurrentItem(currTab)
            currTab = -1
        }
    }

    inner class TabAdapter
        (fm: FragmentManager, behavior: Int, private val context: Context?) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment {
            return when(position){
                // Any position other than 1 falls back to the public list, although getCount
                // limits positions to 0 and 1.
                1 -> ChatSDK.ui().privateThreadsFragment()
                0 -> ChatSDK.ui().publicThreadsFragment()
                else -> ChatSDK.ui().publicThreadsFragment()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            if (position == 1) {
                // A null context gives a null page title.
                return context?.getString(R.string.chat_tab_private)
            }
            return context?.getString(R.string.chat_tab_public)
        }

        override fun getCount(): Int {
            return 2
        }
    }

}
