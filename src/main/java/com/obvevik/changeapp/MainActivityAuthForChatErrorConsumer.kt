package com.obvevik.changeapp

import io.reactivex.functions.Consumer

import timber.log.Timber

/**
 * Authentication and avatar upload errors are logged at debug level only; onFinish never runs.
 */
object MainActivityAuthForChatErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.d(t.localizedMessage)
    }
}
