package com.obvevik.changeapp.screens.chat.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MessageAdapter(
    val context: Context,
    private var messages: List<MessageResponse>
): RecyclerView.Adapter<MessageAdapter.Holder>() {

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * 0 means the current user sent the message. onCreateViewHolder depends on this value to pick
     * the outgoing layout.
     */
    override fun getItemViewType(position: Int): Int {
        val currentUser = ChAppManager.currentUser!!
        return if(messages[position].sender == currentUser.id) 0 else 1
    }


    fun addItems(items: List<MessageResponse>){
        // List equality compares elements, and MessageResponse has no equals of its own. A list
        // holding the same instances in the same order is therefore equal and is not redrawn, even
        // if showDate changed on them.
        if(messages != items){
            messages = items
            notifyDataSetChanged() //Das wäre nicht klug wenn messages groß wäre, aber da es nur so selektiv benutzt wird muss man da so nicht strukturieren
        }
    }

    fun addSingle(item: MessageResponse){
        // The entry is added to a copy, so the list passed in earlier is never changed.
        val newList = ArrayList(messages)
        newList.add(item)
        messages = newList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(messages[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = if (viewType == 0) { // 0 = outgoing oder also sent!
            // Gib mir eine neue outgoing Bubble, quasi das was der User sieht, wenn er eine Nachricht
            // verschickt hat
            LayoutInflater.from(parent.context).inflate(R.layout.item_message_outgoing, parent, false)
        } else { // Gib mir eine Bubble für empfangene Nachrichten
            LayoutInflater.from(parent.context).inflate(R.layout.item_message_incoming, parent, false)
        }

        // Gib diese Bubble als neuen Holder zurück
        return Holder(itemView)
    }

    // Ein ViewHolder reicht eigentlich immer, weil die Items so unterschiedlich nicht sind.
    inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView){
        private val messageTextView: TextView = itemView.findViewById(R.id.messageText)
        private val timestampTextView: TextView = itemView.findViewById(R.id.timestampTextView)


        /**
         * The text uses short German weekday and month names. The hour is not padded but the
         * minute is, as in "9:05". The string ends with a trailing space.
         */
        private fun formatDate(date: Date): String{
            val calendar = Calendar.getInstance()
            calendar.time = date
            val wd = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.GERMANY)
            val month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.GERMANY)
            val year = calendar.get(Calendar.YEAR)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = String.format("%02d", calendar.get(Calendar.MINUTE))
            return "$wd $day. $month $year um $hour:$minute Uhr "
        }

        fun bind(item: MessageResponse){
            // Visibility is set in both branches because holders are reused for other messages.
            if(item.showDate){
                val date = DateConverter.toDate(item.createdAt)
                timestampTextView.text = formatDate(date)
                timestampTextView.visibility = View.VISIBLE
            } else {
                timestampTextView.visibility = View.GONE
            }

            messageTextView.text = item.message
        }
    }
}
