/*
 * Shows earned certificates in a two-column vertical grid. onCreateView builds the views and a
 * CertAdapter, then observeVm subscribes to the fragment-scoped CourseViewModel and feeds the
 * adapter. A tapped item opens CertDisplayFragment with its path and guid, or shows a toast when
 * the path is null.
 */
package com.obvevik.changeapp.screens.aboutme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.aboutme.data.CertAdapter
import com.obvevik.changeapp.screens.module.course.data.CourseViewModel

class CertCollectionFragment : Fragment() {

    private lateinit var viewModel: CourseViewModel
    private lateinit var mAdapter: CertAdapter
    private lateinit var noCertsText: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cert_collection, container, false)
        viewModel = ViewModelProviders.of(this).get(CourseViewModel::class.java)
        noCertsText = view.findViewById(R.id.noCertsText)
        recyclerView = view.findViewById(R.id.recyclerView)
        // A non-null path is opened only when the host activity is a MainActivity; with any other
        // host the as? cast gives null and the tap does nothing.
        mAdapter = CertAdapter { path: String?, guid: String ->
            if (path != null) {
                (activity as? MainActivity)?.loadFragment(CertDisplayFragment.newInstance(path, guid))
            } else {
                Toast.makeText(context, "Failed to download PDF", Toast.LENGTH_SHORT).show()
            }
        }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        observeVm()
        return view
    }

    private fun observeVm() {
        viewModel.get(true).observe(viewLifecycleOwner, Observer { courseList ->
            courseList?.let {
                // Keeps a course only when isCourseFinished is exactly true and its certificate
                // URL is neither null nor empty. For example, an unfinished course, a finished one
                // with an empty URL and a finished one with a URL leave one item.
                val certList = courseList.filter { it.isCourseFinished == true && !it
                        .certificateDownloadUrl
                        .isNullOrEmpty()
                }
                mAdapter.addItems(certList)
                noCertsText.visibility = if (certList.isEmpty()) View.VISIBLE else View.GONE
                recyclerView.visibility = if (certList.isEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

}
