/*
 * Connects the chat library's push hooks to Batch. A given push channel is published as the Batch
 * token, saved in preferences, registered as the Batch user identifier and passed to
 * ChAppManager.updatePushId. Sending a notification posts one client push to the Android endpoint
 * and one to the iOS endpoint, both with the same recipients and thread link. Requests run on the
 * IO scheduler and are held in one shared CompositeDisposable.
 */
package com.obvevik.changeapp.helper

import co.chatsdk.core.dao.Message
import co.chatsdk.core.push.AbstractPushHandler
import com.batch.android.Batch
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.data.BatchClient
import com.obvevik.changeapp.data.BatchMessage
import com.obvevik.changeapp.data.ClientPush
import com.obvevik.changeapp.data.Recipients
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class PushHandler: AbstractPushHandler() {
    private val batchClient by lazy { BatchClient.create() }
    private val disposable = CompositeDisposable()

    override fun subscribeToPushChannel(channel: String?) {
        // A null channel does nothing.
        channel?.let {
            AuthService.batchToken.postValue(it)
            PrefsHelper.setBatchToken(ChApp.getInstance(), it)

            // Register the user with Batch
            Batch.User.editor()
                .setIdentifier(it)
                .save()

            ChAppManager.updatePushId(it)
        }
    }

    override fun unsubscribeToPushChannel(channel: String?) {
    }

    override fun sendPushNotification(data: HashMap<String, Any>?) {
        // Only the keys of the userIds map become recipient ids; a missing map gives an empty
        // recipient list, and a missing threadId gives an empty string.
        val userIds = data?.get("userIds") as? HashMap<String, *>
        val threadId = data?.get("threadId") as? String ?: ""

        val toId = userIds?.keys?.toList() ?: mutableListOf()

        sendClientPush(buildUrl("android"), threadId, Recipients(toId))
        sendClientPush(buildUrl("ios"), threadId, Recipients(toId))
    }

    private fun sendClientPush(url: String, threadId: String, ids: Recipients) {
        disposable.add(batchClient.sendClientPush(
            url,
            ClientPush(
                "Gruppenchat",
                BatchMessage("Neue Nachricht"),
                "chapp://groupchat/private/thread/$threadId",
                ids)
        ).observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // A null response counts as code 500, so only a 201 reply is logged as a success,
                // and other codes are not logged at all.
                if(it?.code() ?: 500 == 201) {
                    val resp = it?.body()?.string()
                    Timber.d("Pushed successfully from client! $resp")
                }
            }, {
                Timber.e(it.localizedMessage)
            }))
    }

    override fun pushDataForMessage(message: Message): HashMap<String, Any> {
        val data = super.pushDataForMessage(message)
        // Returns an empty map when the parent returns null.
        return data ?: HashMap()
    }

    private fun buildUrl(which: String): String {
        // Uses the stored Batch id for the platform, or 0 when none is stored, giving for example
        // "abc/transactional/send" or "0/transactional/send".
        return "${if (which == "android") PrefsHelper.getBatchId(ChApp.getInstance()) ?: 0 else PrefsHelper.getBatchIdIOS(ChApp.getInstance()) ?: 0}/transactional/send"
    }

}
