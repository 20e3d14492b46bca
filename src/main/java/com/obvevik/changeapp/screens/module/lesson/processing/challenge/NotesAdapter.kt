/*
 * Lists notes as rows with their text and formatted creation time. It keeps its own ArrayList:
 * addItems copies entries into that list, sort flips their order, and removeAt drops a row before
 * passing the note's uuid to the `delete` callback. Every change redraws all rows.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.Note

import java.text.SimpleDateFormat
import java.util.Locale

class NotesAdapter(
    private val notes: ArrayList<Note> = ArrayList(),
    private val delete: (uuid: String) -> Unit
    ) : RecyclerView.Adapter<NotesAdapter.Holder>() {

    /**
     * Shared by every holder. In an English locale a note gives a string such as "05. March |
     * 14:30".
     */
    private val sdf = SimpleDateFormat("dd. MMMM | HH:mm", Locale.getDefault())

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not reach the
     * rows.
     */
    fun addItems(items: List<Note>) {
        notes.clear()
        notes.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Reverses the current order without comparing dates. For example, [A, B, C] becomes [C, B,
     * A], and a second call restores the original order.
     */
    fun sort() {
        notes.reverse()
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        // The uuid is read before removal because afterwards the index points at the next note. An
        // out-of-range position throws here.
        val uuid = notes[position].uuid
        notes.removeAt(position)
        notifyDataSetChanged()
        delete(uuid)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesAdapter.Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = notes.size

    override fun onBindViewHolder(holder: NotesAdapter.Holder, position: Int) {
        holder.bind(notes[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val noteText: TextView = itemView.findViewById(R.id.noteText)
        private val date: TextView = itemView.findViewById(R.id.noteDate)

        fun bind(note: Note) {
            noteText.text = note.note
            date.text = sdf.format(note.createdAt)
        }
    }
}
