/*
 * Feeds a sticky-header list from ContractContact objects. setPeople groups the contacts into
 * sections, one uppercase initial each, and asks the library to redraw everything. The count and
 * row-type callbacks read those sections, and flag changes one contact's highlighted field, which
 * switches its row layout on the next redraw. Every section has a header showing its letter and
 * none has a footer. Each row shows the pseudonym or full name, a fixed description and the
 * picture, and its button background and tap action depend on initiateChat.
 */
package com.obvevik.changeapp.screens.contact.data

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.chat.ChatDetailActivity
import org.zakariya.stickyheaders.SectioningAdapter

/**
 * The contact list with a letter header per section. A row opens the conversation when
 * initiateChat is set, the contact's details otherwise; highlighted contacts use their own layout.
 */
class SectionedContactsAdapter(
    val context: Context,
    private val initiateChat: Boolean
) : SectioningAdapter() {

    /**
     * setPeople replaces this list as a whole; other methods only read it, apart from flag
     * changing a contact inside it.
     */
    private val sections = ArrayList<Section>()

    /**
     * Sections go by letter; inside one, contacts keep the order of the given list, so a contact
     * moved to its end stays behind the others of its letter. The key is the pseudonym for
     * anonymous contacts, else the first name.
     */
    fun setPeople(people: List<ContractContact>) {
        // LinkedHashMap keeps the input order within each letter's list.
        val letters = LinkedHashMap<String, MutableList<ContractContact>>()
        people.forEach {
            // Lowercase initials join the uppercase section, e.g. "anna" and "Anton" both go under
            // A.
            val key = (if (it.anonymous) it.pseudonym else it.firstName).take(1).uppercase()
            letters.getOrPut(key) { ArrayList() }.add(it)
        }
        sections.clear()
        // toSortedMap orders keys by String comparison, so digits come before A and umlauts such
        // as Ä come after Z.
        letters.toSortedMap().forEach { (letter, list) -> sections.add(Section(letter, list)) }
        // The sections are replaced as a whole, so the library is told that all of them changed.
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Sets the highlighted state of the contact with the given id.
     */
    fun flag(uuid: Int, flag: Boolean) {
        // Searches every section. An id that is not in the list changes nothing and triggers no
        // redraw, and with duplicate ids only the first match is changed.
        sections.flatMap { it.people }.firstOrNull { it.uuid == uuid }?.let {
            // This changes the ContractContact object itself, so the flag shows wherever else that
            // object is held.
            it.highlighted = flag
            notifyAllSectionsDataSetChanged()
        }
    }

    override fun getNumberOfSections() = sections.size
    override fun getNumberOfItemsInSection(sectionIndex: Int) = sections[sectionIndex].people.size
    override fun doesSectionHaveHeader(sectionIndex: Int) = true
    override fun doesSectionHaveFooter(sectionIndex: Int) = false

    // 1 selects the highlighted row layout, 0 the standard one.
    override fun getSectionItemUserType(sectionIndex: Int, itemIndex: Int) =
        if (sections[sectionIndex].people[itemIndex].highlighted) 1 else 0

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemUserType: Int): ItemViewHolder {
        val layout = if (itemUserType == 1) R.layout.item_contact_main_highlighted else R.layout.item_contact_main
        return VH(LayoutInflater.from(parent?.context).inflate(layout, parent, false))
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerUserType: Int): HeaderViewHolder {
        return Header(LayoutInflater.from(parent?.context).inflate(R.layout.item_contact_header, parent, false))
    }

    /**
     * The cast holds because onCreateItemViewHolder creates only VH.
     */
    override fun onBindItemViewHolder(viewHolder: ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemUserType: Int) {
        (viewHolder as VH).bind(sections[sectionIndex].people[itemIndex])
    }

    /**
     * The cast holds because onCreateHeaderViewHolder creates only Header.
     */
    override fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder?, sectionIndex: Int, headerUserType: Int) {
        (viewHolder as Header).title.text = sections[sectionIndex].letter
    }

    /**
     * people holds the same objects passed to setPeople, which are the ones flag changes.
     */
    private class Section(val letter: String, val people: List<ContractContact>)

    inner class VH(itemView: View) : ItemViewHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.itemContactName)
        private val description = itemView.findViewById<TextView>(R.id.itemContactDescription)
        private val portrait = itemView.findViewById<ImageView>(R.id.contactPortraitImage)
        private val nextButton = itemView.findViewById<ImageView>(R.id.nextButton)

        fun bind(contact: ContractContact) {
            // initiateChat is fixed per adapter, so every row of one list gets the same button and
            // tap action.
            if (initiateChat) {
                nextButton.background = context.resources.getDrawable(R.drawable.btn_nachricht)
                itemView.setOnClickListener {
                    val intent = Intent(context, ChatDetailActivity::class.java)
                    // ChatDetailActivity reads this key with getIntExtra.
                    intent.putExtra("CONVERSATION_CONTACT_ID", contact.uuid)
                    context.startActivity(intent)
                }
            } else {
                nextButton.background = context.resources.getDrawable(R.mipmap.next_button)
                // The adapter's context must be a MainActivity here, or the cast throws on tap.
                itemView.setOnClickListener { (context as MainActivity).showContactOverlay(contact.uuid) }
            }
            // title and description use safe calls, so a layout without these views still binds.
            title?.text = if (contact.anonymous) contact.pseudonym else contact.firstName + " " + contact.lastName
            description?.text = context.getString(R.string.contact_goto_profile)
            // Anonymous contacts keep the placeholder.
            ImageHelper.loadImage(context, if (contact.anonymous) null else contact.image, portrait,
                context.resources.getDrawable(R.drawable.avatar_placeholder))
        }
    }

    inner class Header(itemView: View) : HeaderViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.titleTextView)
    }
}
