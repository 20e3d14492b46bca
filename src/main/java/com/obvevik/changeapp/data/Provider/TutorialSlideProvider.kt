/*
 * Builds a fixed list of six tutorial slides from string resources and serves either the whole
 * list or one slide found by id. Strings are read once, when the provider is constructed, so they
 * follow the context's locale at that moment.
 */
package com.obvevik.changeapp.data.Provider

import android.content.Context
import com.obvevik.changeapp.R

class TutorialSlideProvider(val context: Context) {

    private val model = arrayListOf(
        TutorialSlide("uuid2", 1, context.getString(R.string.tutorial_title_page_1), context.getString(R.string.tutorial_content_page_1)),
        TutorialSlide("uuid3", 2, context.getString(R.string.tutorial_title_page_2), context.getString(R.string.tutorial_content_page_2)),
        TutorialSlide("uuid4", 3, context.getString(R.string.tutorial_title_page_3), context.getString(R.string.tutorial_content_page_3)),
        TutorialSlide("uuid5", 4, context.getString(R.string.tutorial_title_page_4), context.getString(R.string.tutorial_content_page_4)),
        TutorialSlide("uuid6", 5, context.getString(R.string.tutorial_title_page_5), context.getString(R.string.tutorial_content_page_5)),
        TutorialSlide("uuid7", 6, context.getString(R.string.tutorial_title_page_6), context.getString(R.string.tutorial_content_page_6))
    )

    fun get(): ArrayList<TutorialSlide> {
        // Returns the backing list itself, so changes made by a caller show in later calls.
        return model
    }

    fun get(byId: String): TutorialSlide {
        // first throws NoSuchElementException when no slide matches, e.g. get("uuid1").
        return model.first { it.id == byId }
    }
}
