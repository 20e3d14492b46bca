/*
 * Tells DiffUtil how lesson lists differ. Rows match by uuid, and a matched row counts as changed
 * only when one of its displayed fields differs.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.recyclerview.widget.DiffUtil

import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson

class CourseLessonDiff(
    private val oldList: List<InterfaceLesson>,
    private val newList: List<InterfaceLesson>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int =
        oldList.size

    override fun getNewListSize(): Int =
        newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].uuid == newList[newItemPosition].uuid

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        // Only these five fields are compared. A change limited to any other field, such as
        // progressMax or challenges, is not treated as a content change.
        return old.uuid == new.uuid &&
                old.progressCurrent == new.progressCurrent &&
                old.title == new.title &&
                old.finishedInput == new.finishedInput &&
                old.finishedInputAt == new.finishedInputAt
    }
}
