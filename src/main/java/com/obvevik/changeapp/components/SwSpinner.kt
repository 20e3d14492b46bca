/*
 * Overrides both setSelection variants so that picking the current position again still reaches
 * the listener. Each compares positions before calling super, because afterwards
 * selectedItemPosition already equals the requested position and the check would always be true.
 */
package com.obvevik.changeapp.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

// Spinner that also notifies its listener when the already selected item is selected again
class SwSpinner : AppCompatSpinner {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun setSelection(position: Int, animate: Boolean) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            // The listener is called here only when the position did not change; if no listener is
            // set, nothing happens.
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
