/*
 * Feeds a RecyclerView with contacts. The full list is kept in contacts, and the rows on screen
 * come from filteredContacts, which holds the same objects. addItems replaces both lists, and
 * filterContacts rebuilds the shown list from the full one. flag marks a contact so that its row
 * is rebound with the highlighted layout. A click on a bound row opens either a chat or the
 * contact overlay, depending on initiateChatInsteadOfShowingDetails.
 */
package com.obvevik.changeapp.screens.contact.data

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.chat.ChatDetailActivity

class ContactsAdapter(
    val context: Context,
    contacts: List<ContractContact>,
    var initiateChatInsteadOfShowingDetails: Boolean
) : RecyclerView.Adapter<ContactsAdapter.Holder>() {

    /**
     * This is the full list. filteredContacts below starts empty, so contacts passed to the
     * constructor show no rows until filterContacts or addItems runs.
     */
    private var contacts: List<ContractContact> = mutableListOf()
    private var filteredContacts: List<ContractContact> = mutableListOf()

    init {
        this.contacts = contacts
    }

    override fun getItemCount(): Int {
        return filteredContacts.size
    }

    /**
     * Returns the view type of the item at position for the purposes of view recycling.
     */
    override fun getItemViewType(position: Int): Int {
        // The highlighted flag picks the view type, 1 for highlighted and 0 otherwise, and
        // onCreateViewHolder maps these numbers to layouts.
        val contact = this.filteredContacts[position]

        return if (contact.highlighted) {
            1
        } else {
            0
        }
    }

    /**
     * Sets the highlighted state of the contact with the given id
     */
    fun flag(itemId: Int, flag: Boolean) {
        val contact = this.contacts.firstOrNull { it.uuid == itemId }

        if (contact != null) {
            val index = this.contacts.indexOf(contact)
            // Sets the field on the shared object, so the same contact in filteredContacts sees it
            // too. Its next bind gets view type 1 or 0 and therefore the matching layout.
            this.contacts[index].highlighted = flag
            // The row is the contact's place in the shown list; a contact filtered out has none.
            val row = this.filteredContacts.indexOf(contact)
            if (row >= 0) this.notifyItemChanged(row)
        }
    }

    fun addItems(items: List<ContractContact>) {
        // Compares list contents. An equal list leaves both lists untouched, including any active
        // filter. A new list drops the filter and is shown unsorted.
        if (contacts != items) {
            this.contacts = items
            this.filteredContacts = items
            this.notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(filteredContacts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): Holder {
        val view: View
        when (itemViewType) {
            0 -> {
                // Standard
                view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_contact_main, parent, false
                )
            }
            1 -> {
                // Highlighted
                view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_contact_main_highlighted, parent, false
                )
            }
            else -> {
                // Standard
                view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_contact_main, parent, false
                )
            }
        }
        return Holder(view)
    }

    fun filterContacts(byQuery: String) {
        val filterdContactList = mutableListOf<ContractContact>()

        // Example: the query " Ann " becomes "ann". A named contact Anna Smith matches on her
        // first name, while an anonymous contact with first name Anna and pseudonym Fox does not
        // match.
        for (contact in contacts) {
            // The query is lower-cased and trimmed, so an empty or blank query matches every name.
            // Anonymous contacts match only on their pseudonym, the name they show.
            if (!contact.anonymous && contact.firstName.toLowerCase().contains(
                    byQuery.toLowerCase().trim()
                ) || (if (contact.anonymous) contact.pseudonym else contact.lastName).toLowerCase().contains(
                    byQuery.toLowerCase().trim()
                )
            ) {
                filterdContactList.add(contact)
            }
        }

        // Sorts by lower-cased first name, anonymous contacts included, even though they show
        // their pseudonym instead.
        this.filteredContacts = filterdContactList.sortedBy { it.firstName.toLowerCase() }

        this.notifyDataSetChanged()
    }

    inner class Holder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.itemContactName)
        private val description = itemView.findViewById<TextView>(R.id.itemContactDescription)
        private val contactPortraitImage = itemView.findViewById<ImageView>(R.id.contactPortraitImage)
        private val nextButton = itemView.findViewById<ImageView>(R.id.nextButton)


        fun bind(contact: ContractContact) {
            // Each bind sets a new listener that captures this contact, so a recycled row opens
            // the contact it currently shows.
            if (initiateChatInsteadOfShowingDetails) {
                nextButton.background = context.resources.getDrawable(R.drawable.btn_nachricht)
                itemView.setOnClickListener {
                    // Ignores clicks while the row has no adapter position, such as during
                    // removal. With itemCount 0 the range 0..-1 is empty.
                    if (adapterPosition in 0..itemCount - 1) {
                        val id = contact.uuid
                        val chatDetailActivityIntent = Intent(context, ChatDetailActivity::class.java)
                        chatDetailActivityIntent.putExtra("CONVERSATION_CONTACT_ID", id)
                        context.startActivity(chatDetailActivityIntent)
                    }
                }
            } else if (!initiateChatInsteadOfShowingDetails) {
                nextButton.background = context.resources.getDrawable(R.mipmap.next_button)
                // Requires the adapter's context to be a MainActivity, which shows the overlay for
                // the contact's uuid.
                itemView.setOnClickListener {
                    if (adapterPosition in 0..itemCount - 1) {
                        (context as MainActivity).showContactOverlay(contact.uuid)
                    }
                }
            }
            // Resets the portrait to the placeholder first so that a recycled row drops the
            // previous contact's portrait. Anonymous contacts keep the placeholder, since no image
            // is loaded for them.
            contactPortraitImage.setImageDrawable(context.resources.getDrawable(R.drawable.avatar_placeholder))

            if (!contact.anonymous) {
                title?.text = contact.firstName + " " + contact.lastName
                description?.text = context.getString(R.string.contact_goto_profile)
                ImageHelper.loadImage(context, contact.image, contactPortraitImage)
            } else {
                title?.text = contact.pseudonym
                description?.text = context.getString(R.string.contact_goto_profile)
            }
        }
    }
}
