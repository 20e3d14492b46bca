/*
 * Connects each of six RetroClient endpoints to its schema converter and stores the resulting
 * DataStore in a ChApp field. On later calls it reloads those existing stores instead of building
 * new ones, and only commentRepository is checked to tell whether build has already run.
 */
package com.obvevik.changeapp.data.v2

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.converters.ChallengeSchemaConverter
import com.obvevik.changeapp.data.v2.converters.ContactSchemaConverter
import com.obvevik.changeapp.data.v2.converters.FeedSchemaConverter
import com.obvevik.changeapp.data.v2.converters.NewsSchemaConverter
import com.obvevik.changeapp.data.v2.converters.ProcessingCommentSchemaConverter
import com.obvevik.changeapp.data.v2.converters.ProcessingSchemaConverter

class DataCompositionRoot {
    /**
     * Building each DataStore starts its request at once, so this sends six requests. The
     * repositories keep observing the stores built first, so a later build fetches those again,
     * with the bearer token RetroClient.getInstance takes up.
     */
    fun build() {
        // Once a comment store exists, every existing store refetches through its own retained
        // Call, and the method returns before anything below runs. Stores that are still null are
        // skipped by the safe call.
        ChApp.commentRepository?.let {
            RetroClient.getInstance()
            return listOf(it, ChApp.processingRepository, ChApp.feedRepository, ChApp.contactRepository, ChApp.newsRepository, ChApp.challengeRepository).forEach { s -> s?.reload() }
        }
        // On the first run, each DataRepository.build constructs a DataStore whose init enqueues
        // its request, so the requests go out in this order, comments through challenges.
        ChApp.commentRepository =
            DataRepository(
                RetroClient.getInstance().comments,
                ProcessingCommentSchemaConverter()
            ).build()
        ChApp.processingRepository =
            DataRepository(
                RetroClient.getInstance().processings,
                ProcessingSchemaConverter()
            ).build()
        ChApp.feedRepository =
            DataRepository(
                RetroClient.getInstance().feed(),
                FeedSchemaConverter()
            ).build()
        ChApp.contactRepository =
            DataRepository(
                RetroClient.getInstance().contacts,
                ContactSchemaConverter()
            ).build()
        ChApp.newsRepository =
            DataRepository(
                RetroClient.getInstance().news,
                NewsSchemaConverter()
            ).build()
        ChApp.challengeRepository =
            DataRepository(
                RetroClient.getInstance().challenges,
                ChallengeSchemaConverter()
            ).build()
    }

}
