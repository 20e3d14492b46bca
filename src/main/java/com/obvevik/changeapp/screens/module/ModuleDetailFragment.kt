/*
 * Shows one module's header (title, progress and image) and its lessons in a vertical list. The
 * module uuid arrives in the fragment arguments set by newInstance and is read in onCreate. It is
 * then passed to ModulesDetailsViewModel.get, whose LiveData is observed while the view exists.
 * Each non-null module updates the header and the toolbar title. It then has the view model
 * resolve the module's lesson uuids into full lessons, which fill a LessonAdapter that starts
 * empty.
 */
package com.obvevik.changeapp.screens.module

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.Models.SharedModels.InterfaceModule
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.data.ModulesDetailsViewModel
import com.obvevik.changeapp.screens.module.lesson.data.LessonAdapter

class ModuleDetailFragment : BaseFragment() {
    private lateinit var moduleDetailsViewModel: ModulesDetailsViewModel
    /**
     * Uuid of the module to show, left empty when the fragment has no arguments.
     */
    private var moduleId: String = ""
    private lateinit var v: View

    private lateinit var lessonItemRcv: RecyclerView
    private lateinit var moduleLessonsAdapter: LessonAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reads the uuid that newInstance stored under ARG_PARAM1.
            moduleId = arguments!!.getString(ARG_PARAM1, "")
        }

        moduleDetailsViewModel = ViewModelProviders.of(this).get(ModulesDetailsViewModel::class.java)
    }

    override fun getToolbarTitle(): Int? {
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_module_detail, container, false)
        lessonItemRcv = v.findViewById(R.id.lessonItemRcv)


        val moduleMainTitle = v.findViewById<TextView>(R.id.moduleItemMainTitle)
        val moduleProgressText = v.findViewById<TextView>(R.id.moduleItemMainProgressText)
        val moduleProgressPercent = v.findViewById<TextView>(R.id.moduleItemMainProgressPercentText)
        val moduleImage = v.findViewById<ImageView>(R.id.moduleItemMainBackgroundImage)


        val lessons = arrayListOf<InterfaceLesson>()
        // The adapter starts with an empty list and is filled only when the observed module
        // arrives.
        moduleLessonsAdapter = LessonAdapter(context!!, lessons)
        // Observing with viewLifecycleOwner ties the subscription to this view, so a recreated
        // view registers a new observer instead of stacking one on the fragment's own lifecycle.
        moduleDetailsViewModel.get(moduleId).observe(viewLifecycleOwner, object : Observer<InterfaceModule?> {
            override fun onChanged(module: InterfaceModule?) {
                // A null module leaves the header and the list as they were.
                if (module != null) {
                    //Toolbar
                    v.findViewById<TextView>(R.id.customTitleText).text = module.title

                    moduleMainTitle.text = module.title
                    moduleProgressText.text = module.progress.toString()
                    moduleProgressPercent.text = module.progressIndicator
                    val placeholder = context!!.resources.getDrawable(R.drawable.news_placeholder)
                    ImageHelper.loadImage(activity!!, module.image, moduleImage, placeholder)

                    // Only the uuids of the module's lessons are passed, and the view model
                    // resolves them into full lesson objects.
                    val fullLessons: List<InterfaceLesson> = moduleDetailsViewModel.getLessons(
                            module.lessons.map { l -> l.uuid   }
                    )


                    // An empty result hides the list entirely rather than showing an empty
                    // RecyclerView.
                    if (fullLessons.isNotEmpty()) {
                        moduleLessonsAdapter.addItems(
                                fullLessons
                        )
                        lessonItemRcv.visibility = View.VISIBLE
                    } else {
                        lessonItemRcv.visibility = View.GONE
                    }
                }
            }
        })



        lessonItemRcv.adapter = moduleLessonsAdapter
        lessonItemRcv.layoutManager = LinearLayoutManager(context)
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip relaying out the list container.
        lessonItemRcv.setHasFixedSize(true)


        return v
    }

    companion object {
        private const val ARG_PARAM1 = "MODULE_ITEM"
        /**
         * Builds the fragment with the module uuid in its arguments, so the uuid survives the
         * system recreating the fragment.
         */
        fun newInstance(moduleUuid: String): ModuleDetailFragment {
            val fragment = ModuleDetailFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, moduleUuid)
            fragment.arguments = args
            return fragment
        }
    }
}
