/*
 * Shows the courses from CourseViewModel as a vertical, swipe-to-refresh list, and opens a
 * course's detail screen when a row is tapped. onCreateView inflates the layout, gets the view
 * model, wires up refreshing and the RecyclerView, and then starts observing. The observer pushes
 * each non-null course list into the adapter. A tap stores the chosen course id in
 * CourseRepository, clears the module id in ModulesRepository, and asks MainActivity to load
 * CourseDetailFragment.
 */
package com.obvevik.changeapp.screens.module.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.module.course.data.ContractCourse
import com.obvevik.changeapp.screens.module.course.data.CourseAdapter
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.course.data.CourseViewModel
import com.obvevik.changeapp.screens.module.data.ModulesRepository

class CoursesFragment : Fragment() {
    // Fragment Data
    private lateinit var viewModel: CourseViewModel
    private lateinit var refreshLayout: SwipeRefreshLayout
    // Recyclerview
    private val mAdapter: CourseAdapter = CourseAdapter(onClick = {onCourseClick(it)})

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_courses, container, false)

        // viewModel is lateinit, so it must be assigned here before the refresh listener or
        // observeVm can use it.
        viewModel = ViewModelProviders.of(this).get(CourseViewModel::class.java)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener {
            viewModel.get(true)
            // The spinner is hidden as soon as the request is issued, not when new data arrives.
            refreshLayout.isRefreshing = false
        }
        // Get RecyclerView from Layout
        val recyclerView: RecyclerView = view.findViewById(R.id.coursesRV)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        // ViewModel Initialization
        observeVm()
        return view
    }

    /**
     * Observe Course-Data
     */
    private fun observeVm() {
        // Observing with viewLifecycleOwner ties the observer to the view's lifetime, so
        // recreating the view does not pile up duplicate observers.
        viewModel.get(true).observe(viewLifecycleOwner, Observer<List<ContractCourse>> {
            // A null emission is ignored, and the adapter keeps showing its previous list.
            if (it != null) {
                // New Course-Data
                mAdapter.addItems(it)
            }
        })
    }

    /**
     * OnClickListener
     * Leads to CourseDetail-Screen
     */
    private fun onCourseClick(uuid: String) {
        // Leads to Course-Detail-View
        CourseRepository.currentCourseId = uuid
        // The module id is reset whenever a course is opened from this list.
        ModulesRepository.currentModuleId = null
        (activity as? MainActivity)?.loadFragment(
            CourseDetailFragment.newInstance(uuid),
            tag = "popStop"
        )
    }
}
