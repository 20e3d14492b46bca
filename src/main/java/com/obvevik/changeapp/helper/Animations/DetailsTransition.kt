/*
 * Animates a view's bounds, then its transform, then its image matrix, as one transition.
 */
package com.obvevik.changeapp.helper.Animations

import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.TransitionSet

class DetailsTransition : TransitionSet() {
    init {
        // Each child transition starts only after the previous one ends.
        ordering = ORDERING_SEQUENTIAL
        addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .addTransition(ChangeImageTransform())
    }
}
