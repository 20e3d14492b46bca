/*
 * Shows modules in a RecyclerView, one row each with title, progress, progress indicator and
 * background image. addItems replaces the whole backing list and redraws every row. Tapping a row
 * stores that module as current in ModulesRepository and clears the current course in
 * CourseRepository. It then asks MainActivity to open the module's detail fragment, with the row
 * image as the shared element.
 */
package com.obvevik.changeapp.screens.module.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceModule
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository

class ModulesRecycleViewAdapter(
    val context: Context,
    private val modules: ArrayList<InterfaceModule>
) : RecyclerView.Adapter<ModulesRecycleViewAdapter.Holder>() {

    override fun getItemCount() = modules.size


    fun addItems(data: List<InterfaceModule>) {
        // The list given to the constructor is cleared and refilled in place, so the caller's
        // ArrayList changes as well.
        modules.clear()
        for (module in data) {
            modules.add(module)
        }

        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindModule(context, modules[position])
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_module_main, parent, false)
        return Holder(view)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These lookups are nullable, so a layout that lacks one of these ids leaves that text or
         * container unset instead of failing.
         */
        private val container: ConstraintLayout? = itemView.findViewById(R.id.module_heading_container)
        private val title: TextView? =  itemView.findViewById(R.id.moduleItemMainTitle)
        private val progress: TextView? =  itemView.findViewById(R.id.moduleItemMainProgressText)
        private val progressPercentage: TextView? =  itemView.findViewById(R.id.moduleItemMainProgressPercentText)
        val image = itemView.findViewById<ImageView>(R.id.moduleItemMainBackgroundImage)

        fun bindModule(context: Context, module: InterfaceModule) {
            // The listener is replaced on each bind and captures this bind's module, so a recycled
            // row opens the module it now shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is NO_POSITION (-1) while a row is being removed or is not
                    // yet laid out, and taps are ignored then.
                    if (adapterPosition >= 0 && itemCount > adapterPosition) {
                        ModulesRepository.currentModuleId = module.uuid
                        // Next the context is cast to MainActivity, so a tap throws
                        // ClassCastException if the adapter was built with any other context.
                        CourseRepository.currentCourseId = null
                        (context as MainActivity).loadFragment(ModuleDetailFragment.newInstance(module.uuid), false, this@Holder.image, "moduleImage", "popStop")
                    }
                }
            })

            title?.text = module.title
            progress?.text = module.progress.toString()
            progressPercentage?.text = module.progressIndicator

            // Image paths of five characters or fewer count as missing. For example, "a.png" (5)
            // shows the placeholder and "abc.png" (7) is loaded.
            if (module.image != null &&  module.image.length > 5) {
                ImageHelper.loadImage(context, module.image, image)
            } else {
                // Clearing the pending Glide request keeps a slow load from an earlier bind of
                // this recycled row from replacing the placeholder.
                Glide.with(context).clear(image)
                image.setImageDrawable(context?.resources?.getDrawable(R.drawable.news_placeholder))
            }

        }

    }
}
