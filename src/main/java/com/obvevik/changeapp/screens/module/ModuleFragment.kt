/*
 * Shows a list of ContractModule items from ModulesViewModel in a RecyclerView wrapped by a
 * SwipeRefreshLayout. onCreateView inflates the layout and registers the swipe listener. It then
 * posts the adapter setup, so that setup runs after the view model has been obtained.
 * prepareAdapter observes the LiveData returned by get(true), and updateList pushes the non-null
 * items into the adapter and stops the spinner.
 */
package com.obvevik.changeapp.screens.module

import android.content.Context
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

import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.module.data.ContractModule
import com.obvevik.changeapp.screens.module.data.ModulesRecycleViewAdapter
import com.obvevik.changeapp.screens.module.data.ModulesViewModel

class ModuleFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {


    /**
     * Nullable so onDestroy can drop it; updateList calls through ?. and does nothing once it is
     * null.
     */
    private var modulesAdapter: ModulesRecycleViewAdapter? = null
    private lateinit var modulesSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var modulesViewModel: ModulesViewModel

    override fun onRefresh() {
        // The spinner is cleared at once, and updateList clears it again whenever an observed list
        // arrives.
        modulesSwipeRefreshLayout.isRefreshing = false
        modulesViewModel.get(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_module_home, container, false)

        modulesSwipeRefreshLayout = view.findViewById(R.id.modulesSwipeRefreshLayout)
        modulesSwipeRefreshLayout.setOnRefreshListener(this)
        // The posted block runs on a later main-thread pass, after modulesViewModel is assigned
        // below and onCreateView has returned, so prepareAdapter can use the view model and
        // viewLifecycleOwner; context!! throws if the fragment is detached by then.
        modulesSwipeRefreshLayout.post {
            modulesSwipeRefreshLayout.isRefreshing = true
            prepareAdapter(view, context!!)
        }


        modulesViewModel = ViewModelProviders.of(this).get(ModulesViewModel::class.java)
        return view
    }



    override fun onDestroy() {
        super.onDestroy()
        modulesAdapter = null
    }

    private fun prepareAdapter(view: View, ctx: Context) {
        modulesAdapter = ModulesRecycleViewAdapter(ctx, ArrayList())
        val modulesRecyclerView: RecyclerView = view.findViewById(R.id.modulesRecyclerView)
        modulesRecyclerView.adapter = modulesAdapter
        modulesRecyclerView.layoutManager = LinearLayoutManager(context)
        modulesRecyclerView.setHasFixedSize(true)
        // The view is the lifecycle owner, so a recreated view's observer replaces the last one;
        // null emissions are skipped.
        modulesViewModel.get(true).observe(
            viewLifecycleOwner,
            Observer<List<ContractModule?>> { list ->
                if (list != null) {
                    updateList(list)
                }
            })
    }

    private fun updateList(list: List<ContractModule?>?) {
        if (list != null) {
            // Null entries are dropped before the items reach the adapter, so [a, null, b] adds a
            // and b.
            this.modulesAdapter?.addItems(list.filterNotNull())
        }
        // The spinner is stopped on every call, including one with a null list.
        this.modulesSwipeRefreshLayout.isRefreshing = false
    }

}
