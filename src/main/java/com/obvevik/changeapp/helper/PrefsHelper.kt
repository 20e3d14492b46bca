/*
 * Keeps the app's small persistent values, such as customer and Batch ids, login details, tokens,
 * tutorial and challenge progress, and profile-picture and reminder settings, in the default
 * SharedPreferences, plus a read-items list kept through the Prefs library. Each setter opens an
 * editor, writes one key and calls apply, so later getters see the value at once while the disk
 * write happens in the background. Getters read the same string keys and fall back to a default
 * when a key is missing, so the setter and getter of a pair must keep their key names in step.
 * Only the customer id passes through encrypt and decrypt on its way in and out.
 */
package com.obvevik.changeapp.helper

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.aboutme.settings.data.ReminderValues
import kotlin.text.Charsets

object PrefsHelper {
    /**
     * True once setCustomerId has stored a non-empty value; it checks the raw stored string, so no
     * decoding is needed.
     */
    fun isBranded(context: Context): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return !sp?.getString("STORAGE_CUSTOMER_KEY", null).isNullOrEmpty()
    }

    fun setCustomerId(context: Context, uuid: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // The id is stored in wrapped Base64 form, so reading it back must go through
        // getCustomerId rather than the raw key.
        val encrypted = encrypt(uuid)
        editor.putString("STORAGE_CUSTOMER_KEY", encrypted)
        editor.apply()
    }

    fun getCustomerId(context: Context): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns an empty string when nothing is stored; otherwise decrypt unwraps the stored
        // text and Base64-decodes it.
        return sp.getString("STORAGE_CUSTOMER_KEY", null)?.let { decrypt(it) } ?: ""
    }

    fun setBatchId(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_BATCH_KEY", id)
        editor.apply()
    }

    /**
     * Null until setBatchId is called; buildUrl in PushHandler turns that null into 0.
     */
    fun getBatchId(context: Context): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return sp.getString("STORAGE_BATCH_KEY", null)
    }

    fun setBatchIdIOS(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_BATCH_IOS_KEY", id)
        editor.apply()
    }

    fun getBatchIdIOS(context: Context): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return sp.getString("STORAGE_BATCH_IOS_KEY", null)
    }

    /**
     * Base64-encodes the UTF-8 bytes without line breaks and puts a fixed three-character prefix
     * and suffix around the result; decrypt relies on both being exactly three characters long.
     */
    private fun encrypt(orig: String): String {
        val encoded = Base64.encode(orig.toByteArray(Charsets.UTF_8), Base64.NO_WRAP).toString(Charsets.UTF_8)
        return "f23$encoded=IQ"
    }

    private fun decrypt(raw: String): String {
        // A stored value shorter than six characters crops to empty and decodes to an empty
        // string, while cropped text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        val cropped = raw.drop(3)       // strip "f23" prefix
        val cropped2 = cropped.dropLast(3)  // strip "=IQ" suffix
        val decoded = Base64.decode(cropped2.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return decoded.toString(Charsets.UTF_8)
    }

    fun setActivationCode(context: Context, code: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("STORAGE_ACTIVATION_CODE_KEY", code)
            .apply()
    }

    fun getActivationCode(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("STORAGE_ACTIVATION_CODE_KEY", null)
    }

    fun setActivationDate(context: Context, date: Long) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("STORAGE_ACTIVATION_DATE_KEY", date)
            .apply()
    }

    /**
     * With no stored date the default is the current time, so before setActivationDate runs every
     * call returns a new value.
     */
    fun getActivationDate(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("STORAGE_ACTIVATION_DATE_KEY", System.currentTimeMillis())
    }

    fun setFeedContactOpened(context: Context, contactId: Int) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // The contact id is both part of the key and the stored value, so each contact has its own
        // entry; getFeedContactOpened returns that id once it is set and -1 before then.
        editor.putInt("STORAGE_FEED_CONTACT_OPENED_$contactId", contactId)
        editor.apply()
    }

    fun setLoginPass(context: Context, pass: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_LOGIN_PASS", pass)
        editor.apply()
    }

    /**
     * An empty string, not null, stands for a password that was never saved.
     */
    fun getLoginPass(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("STORAGE_LOGIN_PASS", "")
            ?: ""
    }

    fun setLoginEmail(context: Context, email: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_FEED_LOGIN_EMAIL", email)
        editor.apply()
    }

    fun getLoginEmail(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("STORAGE_FEED_LOGIN_EMAIL", "")
            ?: ""
    }

    fun getFeedContactOpened(context: Context, contactId: Int): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("STORAGE_FEED_CONTACT_OPENED_$contactId", -1)
    }

    fun setFeedItemOpened(context: Context, itemUuid: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_FEED_ITEM_OPENED", itemUuid)
        editor.apply()
    }

    fun getFeedItemOpened(context: Context, itemUuid: String): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("STORAGE_FEED_ITEM_OPENED", "")
            ?: ""
    }

    fun setBatchToken(context: Context, token: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("BATCH_TOKEN", token)
        editor.apply()
    }

    fun getBatchToken(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("BATCH_TOKEN", "")
            ?: ""
    }

    fun setBearerToken(context: Context, token: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("BEARER_TOKEN", token)
        editor.apply()
    }

    fun getBearerToken(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("BEARER_TOKEN", "")
            ?: ""
    }

    fun setTutorialProgress(context: Context, flag: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean("TUTORIAL_COMPLETED", flag)
        editor.apply()
    }

    fun getTutorialProgress(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("TUTORIAL_COMPLETED", false)
    }

    fun setCompletedChallenges(context: Context, uuid: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // The Set from SharedPreferences is not changed in place: += on this read-only set builds
        // a new set, and that new set is what gets written back.
        var compList = getCompletedChallenges(context)
        val existing = compList.find { it == uuid }
        // A uuid already in the set leaves the set as it is, but the set is still written again.
        if (existing == null) {
            compList += uuid
        }
        editor.putStringSet("COMPLETED_CHALLENGES", compList)
        editor.apply()
    }

    fun getCompletedChallenges(context: Context): Set<String> {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getStringSet("COMPLETED_CHALLENGES", emptySet())
            ?: emptySet()
    }

    private fun setLastLessonStartedTime(context: Context, timestamp: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong("ACTIVE_LESSON_STARTED_AT", timestamp)
        editor.apply()
    }

    /**
     * -1 means no lesson start time has been stored.
     */
    private fun getLastLessonStartedTime(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("ACTIVE_LESSON_STARTED_AT", -1L)
    }

    /**
     * Writes only when no stamp exists yet or when the new stamp is -1, which clears the key; for
     * example, with 1000 stored, a call with the default current time returns without a change,
     * while a call with -1 resets the key so the next call records a new time.
     */
    fun setProfileImageStamp(context: Context, stamp: Long = System.currentTimeMillis()) {
        var currentStamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("STORAGE_PROFILEPIC_KEY", -1L)
        if (stamp != -1L && currentStamp != -1L) return

        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong("STORAGE_PROFILEPIC_KEY", stamp)
        editor.apply()
    }

    /**
     * True when any stamp other than -1 is stored.
     */
    fun isValidStamp(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("STORAGE_PROFILEPIC_KEY", -1L) != -1L
    }

    fun shouldShowReminder(context: Context): Boolean {
        val now = System.currentTimeMillis()
        // 30 days come to 2,592,000,000 ms.
        val limit = 30L * 24 * 60 * 60 * 1000 // 30 days
        val stamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("STORAGE_PROFILEPIC_KEY", -1L)

        // With no stamp this is false; with a stamp of 0 it becomes true once the clock passes
        // 2,592,000,000.
        return (stamp != -1L && now > stamp + limit)
    }

    fun setReminderEnabled(context: Context, value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean("STORAGE_REMINDER_ENABLED", value)
        editor.apply()
    }

    fun getReminderEnabled(context: Context): Boolean {
        // Reminders count as enabled until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("STORAGE_REMINDER_ENABLED", true)
    }

    fun setReminderValues(context: Context, values: ReminderValues) {
        // Stored as JSON text, which getReminderValues parses back with Gson into the same class.
        val valueJson = Gson().toJson(values)

        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_REMINDER_VALUES", valueJson)
        editor.apply()
    }

    fun getReminderValues(context: Context): ReminderValues {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("STORAGE_REMINDER_VALUES", null)?.let {
                // Without stored JSON, a default ReminderValues() is returned.
                Gson().fromJson(it, ReminderValues::class.java)
            } ?: ReminderValues()
    }

    fun setReminderText(context: Context, value: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("STORAGE_REMINDER_TEXT", value)
        editor.apply()
    }

    fun getReminderText(context: Context): String {
        // The fallback text comes from string resources, so it is resolved for the current
        // configuration whenever no custom text is stored.
        val alt = context.resources.getString(R.string.reminder_text_default)
        return PreferenceManager.getDefaultSharedPreferences(context).getString("STORAGE_REMINDER_TEXT", alt) ?: alt
    }

    fun setItemRead(uuid: String) {
        // The key name comes from a string resource of the application instance, so unlike the
        // other methods this one needs no Context argument.
        val prefKey = ChApp.getInstance().getString(R.string.key_pref_read_items)
        // Reads the whole set, adds the id and writes everything back; an id already present
        // leaves the set unchanged.
        val set = Prefs.getOrderedStringSet(prefKey, mutableSetOf())
        set.add(uuid)
        Prefs.putOrderedStringSet(prefKey, set)
    }

    fun isItemRead(uuid: String): Boolean {
        // Uses the same resource key as setItemRead; when nothing has been saved, the empty
        // default set makes this false.
        return Prefs.getOrderedStringSet(ChApp.getInstance().getString(R.string.key_pref_read_items), emptySet()).contains(uuid)
    }

}
