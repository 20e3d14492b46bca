/*
 * Builds the home screen's feed by merging three sources: the app's main feed repository,
 * HomeFeedRepository (which also serves load-more requests) and the news repository. Each source
 * observer stores its latest non-empty list in a field and posts it to an internal LiveData.
 * Observers on those internal LiveData rerun mergeModelLists, which concatenates all three stored
 * lists, drops duplicate uuids and sends the result through the per-type handlers into three
 * buckets. buildFeedList then turns the buckets into newest-first rows, grouping new contacts and
 * lesson comments, and the result is posted to model, which getCurrentFeed returns.
 */
package com.obvevik.changeapp.screens.home.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.data.ModulesRepository
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.news.ContractNews
import com.obvevik.changeapp.screens.news.NewsRepository
import java.util.Date

class HomeViewModel : ViewModel() {

    /**
     * The finished list that getCurrentFeed returns; only mergeModelLists posts to it.
     */
    private var model = MutableLiveData<List<ContractFeedItem>>()
    /**
     * Latest non-empty list from ChApp.feedRepository; feedModel only serves to trigger a merge,
     * while the merge reads the feedItems field.
     */
    private var feedModel = MutableLiveData<List<ContractFeedItem>>()
    private var feedItems = ArrayList<ContractFeedItem>()

    /**
     * Latest non-empty list from HomeFeedRepository, the repository that
     * HomeFeedRepository.loadMore is called on.
     */
    private var moreFeedModel = MutableLiveData<List<ContractFeedItem>>()
    private var moreFeedItems = ArrayList<ContractFeedItem>()

    /**
     * News entries already converted to type -1 feed rows.
     */
    private var newsFeedModel = MutableLiveData<ArrayList<ContractFeedItem>>()
    private var newsFeedItems = ArrayList<ContractFeedItem>()

    /**
     * Working buckets that the handlers fill; mergeModelLists clears all three before each
     * buildFeedList call, so rows from a previous merge are never counted twice.
     */
    private val listOfUngroupedItems = ArrayList<ContractFeedItem>()
    private val listOfGroupedContactItems = ArrayList<ContractFeedItem>()
    private val listOfGroupedPostsInLesson = ArrayList<ContractFeedItem>()

    /**
     * The app-wide sources outlive this view model, so its observers on them are removed when it
     * is cleared.
     */
    private val sourceObserverRemovals = ArrayList<() -> Unit>()

    /**
     * Registers the observer with no lifecycle owner and records a closure that removes this exact
     * observer from this exact source.
     */
    private fun <T> LiveData<T>.observeUntilCleared(observer: Observer<T>) {
        observeForever(observer)
        sourceObserverRemovals.add { removeObserver(observer) }
    }

    /**
     * Runs every recorded removal, detaching this view model from the app-wide sources.
     */
    override fun onCleared() = sourceObserverRemovals.forEach { it() }

    /**
     * Stored here only so a caller can read it back; nothing in this class reads it.
     */
    private var feedScrollActiveItemPosition: Int = 0

    fun getFeedScrollActiveItemPosition(): Int {
        return feedScrollActiveItemPosition
    }

    fun setFeedScrollActiveItemPosition(position: Int) {
        feedScrollActiveItemPosition = position
    }

    /**
     * Source observers are registered first; their postValue calls are delivered later on the main
     * thread, where the observers from observeRepositories turn them into merges.
     */
    init {
        getFeedFromApi()
        observeRepositories()
    }

    private fun getFeedFromApi() {

        // Maps each news entry to a type -1 row whose uuid doubles as detailsUuid, so
        // handleItemTypeMinus1 can look the entry up again. The fixed title set here is replaced
        // by the news title in that handler.
        NewsRepository.getAll().observeUntilCleared(object : Observer<List<ContractNews>> {
            override fun onChanged(newsList: List<ContractNews>?) {
                if (newsList != null) {
                    if (newsList.isNotEmpty()) {
                        var tempList = ArrayList<ContractFeedItem>()
                        for (n: ContractNews in newsList) {
                            var tempItem =
                                ContractFeedItem(
                                    uuid = n.uuid,
                                    type = -1,
                                    title = "Neuer Newsbeitrag",
                                    subtitle = "",
                                    createdAt = n.eventDate!!.time,
                                    description = n.title,
                                    detailsUuid = n.uuid
                                )
                            tempList.add(tempItem)
                        }
                        // An empty or null emission is ignored, so the previous news rows stay in
                        // the merge rather than being cleared.
                        newsFeedItems = tempList
                        newsFeedModel.postValue(newsFeedItems)
                    }
                }
            }
        })

        HomeFeedRepository.get().observeUntilCleared(object : Observer<ArrayList<ContractFeedItem>> {

            override fun onChanged(feedItems: ArrayList<ContractFeedItem>?) {
                if (feedItems != null) {
                    if (feedItems.isNotEmpty()) {
                        // As with news, an empty list leaves the previous moreFeedItems in place.
                        moreFeedItems = feedItems
                        moreFeedModel.postValue(moreFeedItems)
                    }
                }
            }
        })

        ChApp.feedRepository!!.get().observeUntilCleared(object : Observer<ArrayList<ContractFeedItem>> {

            override fun onChanged(feedItems: ArrayList<ContractFeedItem>?) {
                if (feedItems != null) {
                    if (feedItems.isNotEmpty()) {
                        // The qualified name is needed because the parameter shadows the field of
                        // the same name.
                        this@HomeViewModel.feedItems = feedItems
                        feedModel.postValue(this@HomeViewModel.feedItems)
                    }
                }
            }
        })
    }

    /**
     * Each internal LiveData gets a forever observer that reruns the full merge on any non-empty
     * value. Every merge rebuilds from all three fields, so which source fired does not change the
     * result.
     */
    private fun observeRepositories() {

        feedModel.observeForever(object : Observer<List<ContractFeedItem>> {

            override fun onChanged(items: List<ContractFeedItem>?) {
                if (items == null) {
                    return
                }
                if (items.isNotEmpty()) {
                    mergeModelLists()
                }
            }
        })

        moreFeedModel.observeForever(object : Observer<List<ContractFeedItem>> {

            override fun onChanged(items: List<ContractFeedItem>?) {
                if (items == null) {
                    return
                }
                if (items.isNotEmpty()) {
                    mergeModelLists()
                }
            }
        })

        newsFeedModel.observeForever(object : Observer<ArrayList<ContractFeedItem>> {
            override fun onChanged(list: ArrayList<ContractFeedItem>?) {
                if (list == null) {
                    return
                }
                if (list.isNotEmpty()) {
                    mergeModelLists()
                }
            }
        })
    }

    /**
     * The context comes from the application instance and is used only to read string resources.
     */
    private fun mergeModelLists() {
        var tempList = ArrayList<ContractFeedItem>()
        val context: Context = ChApp.instance.baseContext

        if (feedItems.isNotEmpty()) {
            tempList.addAll(feedItems)
        }
        if (moreFeedItems.isNotEmpty()) {
            tempList.addAll(moreFeedItems)
        }
        if (newsFeedItems.isNotEmpty()) {
            tempList.addAll(newsFeedItems)
        }

        if (tempList.isNotEmpty()) {
            listOfUngroupedItems.clear()
            listOfGroupedContactItems.clear()
            listOfGroupedPostsInLesson.clear()

            // distinctBy keeps the first occurrence, and sources are added in the order main feed,
            // more feed, news. For example, if uuid "a" is in both the main feed and the more
            // feed, the main feed's copy survives.
            val resultList = tempList.distinctBy { it.uuid }

            // Rows are built only from resultList; feedItems, moreFeedItems and newsFeedItems
            // themselves are not changed.
            var finalList = buildFeedList(context, resultList)


            // We want to load more items when there are less than 2 (two) or none in the list.
            if (finalList.size < 2) {
                // resultList comes from a non-empty tempList, so lastItem is never null here. With
                // fewer than two rows the method always asks for more and posts the rows it has,
                // without a load-more row, since more are already on their way.
                val lastItem = resultList.lastOrNull()
                if (lastItem != null) {
                    // resultList is in source order, not date order, so this passes the uuid of
                    // the last item of the last non-empty source. When there is any news, that is
                    // the last news row.
                    HomeFeedRepository.loadMore(lastItem.uuid)
                    model.postValue(finalList)
                    return
                }
            }

            // The load_more item goes at the very end of the list.
            val lastItemThatIsNotLoadMore = finalList.lastOrNull { it.type != -1 }

            val loadMoreItem = lastItemThatIsNotLoadMore?.let {

                // The load-more row has type -2, an empty uuid and an empty detailsUuid, so it
                // does not collide with the news rows that the filter above skips.
                ContractFeedItem(
                    uuid = "",
                    type = -2,
                    title = context.resources.getString(R.string.load_more),
                    description = "",
                    createdAt = Date(finalList.first().createdAt).time,
                    subtitle = if (it.type == 55) it.subtitle else it.uuid,
                    detailsUuid = "",
                    image = null
                )
            }

            if (loadMoreItem != null) {
                finalList.add(loadMoreItem)
            }

            model.postValue(finalList)
        }
    }

    /**
     * With forceUpdate set, the nine repositories are told to reload, but model is returned at
     * once in both cases. The caller sees new rows only once a source posts and a merge runs.
     */
    fun getCurrentFeed(forceUpdate: Boolean = false): LiveData<List<ContractFeedItem>> {
        if (forceUpdate) {
            ChApp.feedRepository!!.reload()
            ChApp.newsRepository!!.reload()
            ChApp.contactRepository!!.reload()
            ChApp.challengeRepository!!.reload()
            ChApp.processingRepository!!.reload()
            ChApp.commentRepository!!.reload()
            ModulesRepository.reload()
            LessonsRepository.reload()
            CourseRepository.reload()
        }

        return model
    }

    /**
     * Relies on the three buckets being empty on entry. Each handler appends at most one row to
     * one bucket, and the buckets are then combined into one newest-first list.
     */
    private fun buildFeedList(context: Context, list: List<ContractFeedItem>): ArrayList<ContractFeedItem> {
        var listToReturn = ArrayList<ContractFeedItem>()
        val size = list.size

        for (position in 0 until size) {
            val item = list[position]

            // Types not listed here, including -2 and 55, produce no row and are dropped.
            when (item.type) {
                -1 -> handleItemTypeMinus1(context, item)
                1 -> handleItemType1(context, item)
                2 -> handleItemType2(context, item)
                3 -> handleItemType3(context, item)
                4 -> handleItemType4(context, item)
                5 -> handleItemType5(context, item)
                6 -> handleItemType6(context, item)
                7 -> handleItemType7(context, item)
                8 -> handleItemType8(context, item)
            }
        }

        val sortedList = listOfUngroupedItems.sortedByDescending { it.createdAt }

        for (item in sortedList) {
            listToReturn.add(item)
        }

        // A single contact row is kept as is; two or more collapse into one type 55 row.
        if (listOfGroupedContactItems.size == 1) {
            listToReturn.add(listOfGroupedContactItems.first())
        } else if (listOfGroupedContactItems.size > 1) {
            var detailsUuid = ""

            // The contact ids are joined newest first, each with a leading space, for example ids
            // 12 (newer) and 7 give " 12 7".
            listOfGroupedContactItems.asSequence().sortedByDescending { it.createdAt }.forEach { i ->
                detailsUuid += " ${i.detailsUuid}"
            }

            val newContactsTitle = context.resources.getString(R.string.new_contact)

            val item = ContractFeedItem(
                uuid = "",
                type = 55,
                title = newContactsTitle,
                subtitle = listOfGroupedContactItems.last().uuid,
                createdAt = listOfGroupedContactItems.last().createdAt,
                description = "${if (listOfGroupedContactItems.size == 1) context.resources.getString(R.string.you_have) + " " + listOfGroupedContactItems.size + " " + context.resources.getString(R.string.new_contact_suffix_singular) else context.resources.getString(R.string.you_have) + " " + listOfGroupedContactItems.size + " " + context.resources.getString(R.string.new_contact_suffix_plural)}",
                detailsUuid = detailsUuid
            )

            listToReturn.add(item)
        }

        val youHave = context.resources.getString(R.string.you_have)
        val newItemCommentsSingular = context.resources.getString(R.string.new_comment_suffix_singular)
        val newItemCommentsPlural = context.resources.getString(R.string.new_comment_suffix_plural)

        // The key is the description, which the type 6 and 7 handlers set to the lesson uuid. A
        // type 8 row keeps its incoming description, so it joins a group only if that text is a
        // lesson id.
        listOfGroupedPostsInLesson.groupBy {
            it.description
        }.forEach { (key, items) ->

            val sortedItems = items.sortedByDescending { it.createdAt }
            val lesson = LessonsRepository.getOneById(key)
            val size = items.size

            // Groups whose key matches no lesson are dropped, along with all their rows.
            if (lesson != null) {
                val description =
                    if (size == 1) {
                        "$newItemCommentsSingular '${lesson.title}'."
                    } else {
                        "$youHave ($size) $newItemCommentsPlural '${lesson.title}'."
                    }

                // Every group row shares the uuid "NONE". It carries the newest createdAt in its
                // group and links to the lesson.
                val item = ContractFeedItem(
                    uuid = "NONE",
                    type = 8,
                    title = context.resources.getString(R.string.new_comment),
                    subtitle = "",
                    createdAt = sortedItems.first().createdAt,
                    description = description,
                    detailsUuid = lesson.uuid
                )

                listToReturn.add(item)
            }
        }

        // The final sort mixes ungrouped rows and grouped rows by createdAt, newest first.
        return listToReturn.asSequence().sortedByDescending { it.createdAt }.toCollection(ArrayList<ContractFeedItem>())
    }

    /**
     * If no news entry is found for detailsUuid, the row is still kept, with an empty title and
     * teaser and no image.
     */
    private fun handleItemTypeMinus1(context: Context, item: ContractFeedItem) {
        val news = NewsRepository.getOneById(item.detailsUuid)

        val title: String
        val teaser: String
        val image: String?

        if (news != null) {
            title = news.title
            teaser = news.teaser
            image = news.image
        } else {
            title = ""
            teaser = ""
            image = null
        }

        val newItem = ContractFeedItem(
            uuid = item.uuid,
            type = item.type,
            title = title,
            subtitle = teaser,
            createdAt = Date(item.createdAt).time,
            description = item.description,
            detailsUuid = item.detailsUuid,
            image = image,
            subheadline = news?.subheadline,
            pageBuilder = news?.pageBuilderContent
        )

        listOfUngroupedItems.add(newItem)

    }

    /**
     * The image comes from the module that holds the challenge's lesson. A missing lesson leaves
     * both subtitle and image empty, and a missing challenge also blanks the description.
     */
    private fun handleItemType1(context: Context, item: ContractFeedItem) {
        val challenge = ChallengeRepository.getOneById(item.detailsUuid)

        val description: String
        val subtitle: String
        var image: String? = null

        if (challenge != null) {
            description = challenge.subheadline
            val lesson = LessonsRepository.getOneByChallengeId(challenge.uuid)
            subtitle = lesson?.title ?: ""
            if (lesson != null) {
                val module = ModulesRepository.getOneByLessonId(lesson.uuid)

                image = module?.image
            }
        } else {
            subtitle = ""
            description = ""
        }

        val newItem = ContractFeedItem(
            uuid = item.uuid,
            type = item.type,
            title = context.resources.getString(R.string.feed_title_challenge),
            subtitle = subtitle,
            createdAt = Date(item.createdAt).time,
            description = description,
            detailsUuid = item.detailsUuid,
            image = image
        )

        listOfUngroupedItems.add(newItem)
    }

    /**
     * Passes description and detailsUuid through unchanged; only the title is fixed.
     */
    private fun handleItemType2(context: Context, item: ContractFeedItem) {
        val newItem = ContractFeedItem(
            uuid = item.uuid,
            type = item.type,
            title = context.resources.getString(R.string.congratulations),
            subtitle = "",
            createdAt = Date(item.createdAt).time,
            description = item.description,
            detailsUuid = item.detailsUuid
        )

        listOfUngroupedItems.add(newItem)
    }

    /**
     * The module title goes into description, while the row's subtitle stays empty. If the module
     * is missing, both are empty and there is no image.
     */
    private fun handleItemType3(context: Context, item: ContractFeedItem) {
        val subtitle: String
        var image: String? = null

        val module = ModulesRepository.getOneById(item.detailsUuid)

        if (module != null) {
            subtitle = module.title
            image = module.image
        } else {
            subtitle = ""
        }

        val newItem = ContractFeedItem(
            uuid = item.uuid,
            type = item.type,
            title = context.resources.getString(R.string.feed_title_module),
            subtitle = "",
            createdAt = Date(item.createdAt).time,
            description = subtitle,
            detailsUuid = item.detailsUuid,
            image = image
        )

        listOfUngroupedItems.add(newItem)
    }

    /**
     * A plain copy with a fixed lesson title.
     */
    private fun handleItemType4(context: Context, item: ContractFeedItem) {
        val newItem = ContractFeedItem(
            type = item.type,
            uuid = item.uuid,
            title = context.resources.getString(R.string.feed_title_lesson),
            subtitle = "",
            createdAt = Date(item.createdAt).time,
            description = item.description,
            detailsUuid = item.detailsUuid
        )

        listOfUngroupedItems.add(newItem)
    }

    private fun handleItemType5(context: Context, item: ContractFeedItem) {
        // detailsUuid is parsed as an Int; a non-numeric value throws NumberFormatException here.
        val contact = ContactsRepository.getOneById(item.detailsUuid.toInt())

        // A contact is skipped when it is missing or has already been opened from the feed.
        if (contact != null && !getContactOpened(context, contact.uuid)) {
            val description: String
            val imageUrl: String?

            if (contact.anonymous != true) {
                description = "${contact.firstName} ${contact.lastName}"
                imageUrl = contact.image
            } else {
                description = ""
                imageUrl = null
            }

            val newItem = ContractFeedItem(
                uuid = item.uuid,
                type = item.type,
                title = context.resources.getString(R.string.new_contact),
                subtitle = "",
                createdAt = Date(item.createdAt).time,
                description = description,
                detailsUuid = item.detailsUuid,
                image = imageUrl
            )

            listOfGroupedContactItems.add(newItem)
        }
    }

    /**
     * The incoming description holds a processing comment id. It is swapped for the owning
     * lesson's uuid, so grouping in buildFeedList keys on the lesson; if no lesson is found, the
     * row is dropped.
     */
    private fun handleItemType6(context: Context, item: ContractFeedItem) {
        val uuid = item.description

        val lesson = LessonsRepository.getLessonByProcessingComment(uuid)

        if (lesson != null) {
            val newItem = ContractFeedItem(
                uuid = item.uuid,
                type = item.type,
                title = context.resources.getString(R.string.new_comment),
                subtitle = "",
                createdAt = Date(item.createdAt).time,
                description = lesson.uuid,
                detailsUuid = item.detailsUuid
            )
            listOfGroupedPostsInLesson.add(newItem)
            return
        }
    }

    /**
     * Same handling as type 6: the description becomes the lesson uuid, or the row is dropped.
     */
    private fun handleItemType7(context: Context, item: ContractFeedItem) {
        val uuid = item.description
        val lesson = LessonsRepository.getLessonByProcessingComment(uuid)

        if (lesson != null) {
            val newItem = ContractFeedItem(
                uuid = item.uuid,
                type = item.type,
                title = context.resources.getString(R.string.new_comment),
                subtitle = "",
                createdAt = Date(item.createdAt).time,
                description = lesson.uuid,
                detailsUuid = item.detailsUuid
            )
            listOfGroupedPostsInLesson.add(newItem)
            return
        }
    }

    /**
     * Unlike types 6 and 7, no lookup happens here; the description is used as the grouping key as
     * it stands.
     */
    private fun handleItemType8(context: Context, item: ContractFeedItem) {
        val newItem = ContractFeedItem(
            uuid = item.uuid,
            type = item.type,
            title = context.resources.getString(R.string.new_comment),
            subtitle = "",
            createdAt = Date(item.createdAt).time,
            description = item.description,
            detailsUuid = item.detailsUuid
        )
        listOfGroupedPostsInLesson.add(newItem)
    }

    /**
     * A stored value of -1 means the contact has not been opened; any other value counts as
     * opened.
     */
    private fun getContactOpened(context: Context, contactId: Int): Boolean {
        if (PrefsHelper.getFeedContactOpened(context = context, contactId = contactId) != -1) return true
        return false
    }
}
