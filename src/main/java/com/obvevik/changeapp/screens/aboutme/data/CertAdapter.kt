/*
 * Shows a list of ContractCourse certificates in a RecyclerView. addItems swaps in new data and
 * redraws, each row is inflated from item_cert, and binding sets the title, loads the badge image
 * with Glide and sends row taps to the onClick callback.
 */
package com.obvevik.changeapp.screens.aboutme.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.module.course.data.ContractCourse

class CertAdapter(
    private val mItems: ArrayList<ContractCourse> = ArrayList(),
    private val onClick: (url: String?, uuid: String) -> Unit)
    : RecyclerView.Adapter<CertAdapter.VH>() {
    inner class VH (itemView : View) : RecyclerView.ViewHolder(itemView) {
        val badge: ImageView = itemView.findViewById(R.id.certBadge)
        val title: TextView = itemView.findViewById(R.id.certName)
    }

    /**
     * Replaces the list rather than appending to it, so an empty list clears the view;
     * notifyDataSetChanged then redraws every row.
     */
    fun addItems (items: List<ContractCourse>){
        this.mItems.clear()
        this.mItems.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int= mItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
            = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_cert, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Skips binding for any position outside the current list.
        if (position >= 0 && mItems.size > position){
            val item = mItems[position]
            holder.title.text = item.certificateTitle
            Glide.with(holder.badge).load(item.badge).into(holder.badge)
            // The listener captures this item, so a tap passes its download URL, which may be
            // null, and its uuid.
            holder.itemView.setOnClickListener {
                onClick(item.certificateDownloadUrl, item.uuid)
            }
        }

    }
}
