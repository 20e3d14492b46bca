/*
 * Collects compile-time string constants used across the app: relative request paths for the
 * backend, keys for values kept in local storage, one Boolean switch for the home feed and keys
 * for achievement data. Because these are const val, each value is copied into its callers at
 * compile time, so an edit only takes effect in code that is recompiled. Only
 * KURL_BATCH_CLIENTPUSH is an absolute address; every other path is relative and needs a base
 * before it can be used.
 */
package com.obvevik.changeapp

object APPCONFIG {
    const val UNIQUE_APP_TOKEN = "YOUR_UNIQUE_APP_TOKEN"
    const val CMS_USER_REGISTER = "user/register"
    const val CMS_USER_AUTH = "user/login"
    const val CMS_USER_SAVE_PROFILE = "user/change/details"
    const val CMS_USER_REDEEM_CODE = "user/use-access-code"

    const val CMS_USER_JWT = "user/change/user-refresh-chat-token"
    const val CMS_VERSION_INFO = "info/version/android"

    /**
     * Storage uses the string value, not the constant name, so changing a value strands whatever
     * was already saved under the old string; note that STORAGE_LOGIN_EMAIL is stored under a
     * string containing FEED.
     */
    const val STORAGE_BATCH_TOKEN_KEY = "BATCH_TOKEN"
    const val STORAGE_BEARER_TOKEN_KEY = "BEARER_TOKEN"
    const val STORAGE_LOGIN_EMAIL = "STORAGE_FEED_LOGIN_EMAIL"
    const val STORAGE_LOGIN_PASS = "STORAGE_LOGIN_PASS"
    const val STORAGE_REMINDER_ENABLED = "STORAGE_REMINDER_ENABLED"
    const val STORAGE_REMINDER_VALUES = "STORAGE_REMINDER_VALUES"
    const val STORAGE_REMINDER_TEXT = "STORAGE_REMINDER_TEXT"
    const val STORAGE_ACTIVE_LESSON_STARTED_AT = "ACTIVE_LESSON_STARTED_AT"
    const val STORAGE_TUTORIAL_COMPLETED_KEY = "TUTORIAL_COMPLETED"
    const val STORAGE_COMPLETED_CHALLENGES = "COMPLETED_CHALLENGES"
    const val STORAGE_PROFILEPIC_KEY = "STORAGE_PROFILEPIC_KEY"
    const val STORAGE_FEED_ITEM_OPENED = "STORAGE_FEED_ITEM_OPENED"
    const val STORAGE_FEED_CONTACT_OPENED = "STORAGE_FEED_CONTACT_OPENED"
    const val STORAGE_CUSTOMER_KEY = "STORAGE_CUSTOMER_KEY"

    const val STORAGE_ACTIVATION_CODE_KEY = "STORAGE_ACTIVATION_CODE_KEY"
    const val STORAGE_ACTIVATION_DATE_KEY = "STORAGE_ACTIVATION_DATE_KEY"

    const val STORAGE_BATCH_KEY = "STORAGE_BATCH_KEY"
    const val STORAGE_BATCH_IOS_KEY = "STORAGE_BATCH_IOS_KEY"

    const val KURL_BATCH_CLIENTPUSH = "https://api.batch.com/1.1/"
    const val KURL_USER = "user"
    const val KURL_FEED = "feed"
    const val KURL_CONTACTS = "contacts"
    const val KURL_MESSAGES = "messages"
    const val KURL_COURSES = "courses"
    /**
     * Entries that end in a slash, like this one beside the plural courses, are different paths
     * from their neighbours without a slash, so joining one with a further segment must not insert
     * another slash.
     */
    const val KURL_COURSE = "course/"
    const val KURL_CHANGE_PASSWORD = "user/change/password"
    const val KURL_MARK_AS_READ = "read-messages"
    const val KURL_SEND_MESSAGE = "message"
    const val KURL_DELETE_ACCOUNT = "user/change/delete"
    const val KURL_SET_ANONYMOUS = "user/change/setAnonymous"
    const val KURL_REMOVE_ANONYMOUS = "user/change/removeAnonymous"
    const val KURL_RESEND_CERTIFICATE = "course-get-certificate/"
    const val KURL_LESSONS = "lessons"
    const val KURL_MODULES = "modules"
    const val KURL_RANKS = "ranks"
    const val KURL_MODULE = "module/"
    const val KURL_LESSON = "lesson/"
    const val KURL_CHALLENGE = "challenge/"
    const val KURL_CHALLENGES = "challenges"
    const val KURL_NEWS = "news"
    const val KURL_AUDIOIMAGES = "audio-images"
    const val KURL_AUDIOIMAGE = "audio-image/"
    const val KURL_NEW = "news/"
    const val KURL_CUSTOMER = "customer/"

    /**
     * This and KURL_PROCESSING_COMMENT differ only by the trailing slash, so picking the wrong one
     * changes the request path.
     */
    const val KURL_POST_PROCESSING_COMMENT = "processing-comment"
    const val KURL_REPORT = "report-comment"
    const val KURL_PROCESSINGS = "processings"
    const val KURL_PROCESSING_COMMENT = "processing-comment/"
    const val KURL_PROCESSING = "processing/"
    const val KURL_PROCESSING_COMMENTS = "processing-comments-by-processing/"
    const val KURL_QUIZDATA = "quiz"

    const val KURL_FINISHED_INPUT = "finished-input"
    const val KURL_USER_PROGRESS = "user-progress"
    const val KURL_USER_ANSWER = "question-user-answer"

    const val KURL_COMMENTS = "processing-comments"

    const val KURL_FOLLOW_START = "follow"
    const val KURL_FOLLOW_STOP = "stop-follow"

    const val KURL_NOTES_ADD = "note"
    const val KURL_NOTES_BY_CHALLENGE = "notes-by-challenge/"
    const val KURL_NOTES_DELETE = "note-delete/"


    /**
     * As a const Boolean, any branch that tests it compiles against the fixed value true and
     * cannot be switched at run time.
     */
    const val GROUP_HOME_FEED_ITEMS = true

    /**
     * Each of these values is identical to its constant name.
     */
    const val ACHIEVEMENT_TYPE = "ACHIEVEMENT_TYPE"
    const val ACHIEVEMENT_PARENT_UUID = "ACHIEVEMENT_PARENT_UUID"
    const val ACHIEVEMENT_ITEM_UUID = "ACHIEVEMENT_ITEM_UUID"
    const val ACHIEVEMENT_ITEM_POINTS = "ACHIEVEMENT_ITEM_POINTS"
}
