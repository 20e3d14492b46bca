/*
 * Lists contacts as a sticky-header list grouped by the first letter of their shown name, and
 * supports searching it. addItems builds the sections once into fullItems and copies them to
 * sections. filter rebuilds sections from fullItems on each query. Every count and bind callback
 * reads only sections, so that list alone decides what appears on screen.
 */
package com.obvevik.changeapp.screens.module.duel.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.contact.data.ContractContact
import org.zakariya.stickyheaders.SectioningAdapter
import java.util.Locale

class OpponentAdapter(private val onClick: (contact: ContractContact) -> Unit) : SectioningAdapter() {

    /**
     * Holds the complete sectioned list from the last addItems call. Filtering always starts from
     * here, so a narrower query never works on results already narrowed.
     */
    private val fullItems = ArrayList<Section>()
    private val sections = ArrayList<Section>()


    fun addItems(items: List<ContractContact>) {
        val newList = sectionize(items)
        fullItems.clear()
        fullItems.addAll(newList)
        sections.clear()
        sections.addAll(newList)
        notifyAllSectionsDataSetChanged()
    }

    private fun sectionize(items: List<ContractContact>): List<Section> {
        val s = ArrayList<Section>()
        val letters = LinkedHashMap<Char, MutableList<ContractContact>>()
        items.forEach {
            // The key is the uppercased first character of the pseudonym for anonymous contacts
            // and of the first name otherwise. The last name plays no part in grouping.
            val key = (if (it.anonymous) it.pseudonym else it.firstName)[0].uppercaseChar()
            letters.getOrPut(key) { ArrayList() }.add(it)
        }

        letters.keys.forEach {
            s.add(
                Section(
                    it.toString(),
                    letters[it]!!.sortedBy { c -> if (c.anonymous) c.pseudonym.uppercase(Locale.getDefault()) else c.firstName.uppercase(Locale.getDefault()) })
            )
        }
        // The LinkedHashMap keeps letters in the order they first appeared. This final sort orders
        // sections by the letter string's character codes instead.
        return s.sortedBy { it.letter }
    }

    /**
     * An empty query restores every section. Otherwise the match is a case-insensitive substring
     * test on first or last name for named contacts, and on pseudonym alone for anonymous ones.
     * Re-sectioning the matches means letters with no hits drop out.
     */
    fun filter(query: String) {
        sections.clear()
        if (query.isEmpty()) sections.addAll(fullItems)
        else {
            val allContacts = fullItems.map { it.people }.flatten()
            val filteredContacts = ArrayList<ContractContact>()
            allContacts.forEach {
                if ((!it.anonymous && it.firstName.contains(query, true))
                    || (!it.anonymous && it.lastName.contains(query, true))
                    || (it.anonymous && it.pseudonym.contains(query, true))
                ) {
                    filteredContacts.add(it)
                }
            }
            sections.addAll(sectionize(filteredContacts))
        }
        notifyAllSectionsDataSetChanged()
    }

    override fun getNumberOfSections() = sections.size
    override fun getNumberOfItemsInSection(sectionIndex: Int) = sections[sectionIndex].people.size

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemUserType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_opponent, parent, false)
        return VH(view)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerUserType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_contact_header, parent, false)
        return Header(view)
    }

    override fun onBindItemViewHolder(viewHolder: ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemUserType: Int) {
        val contact = sections[sectionIndex].people[itemIndex]
        // The cast holds because onCreateItemViewHolder always creates a VH.
        with(viewHolder as VH) {
            name.text = if (contact.anonymous) contact.pseudonym else "${contact.firstName} ${contact.lastName}"
            val placeholder = avatar.context.getDrawable(R.drawable.avatar_placeholder)
            // Anonymous contacts pass null instead of their image, so their own picture is never
            // requested.
            ImageHelper.loadImage(avatar.context, if (contact.anonymous) null else contact.image, avatar, placeholder)
            itemView.setOnClickListener { onClick(contact) }
        }
    }

    override fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder?, sectionIndex: Int, headerUserType: Int) {
        val section = sections[sectionIndex]
        with(viewHolder as Header) {
            title.text = section.letter
        }
    }

    override fun doesSectionHaveFooter(sectionIndex: Int) = false
    /**
     * Every section shows its letter header, and none has a footer.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int) = true

    internal data class Section(var letter: String, var people: List<ContractContact> = ArrayList())

    inner class VH(itemView: View) : ItemViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
    }

    inner class Header(itemView: View) : HeaderViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.titleTextView)
    }
}
