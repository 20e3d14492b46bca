/*
 * A plain mutable holder for one challenge: its HTML content, sort position, available time,
 * completion and deletion flags, and start time.
 */
package com.obvevik.changeapp.screens.home.data

class CurrentChallenge(
    var uuid: String,
    var title: String,
    var subheadline: String,
    var htmlContent: String,
    var type: String,
    var sortPosition: Int,
    var availableTime: Int,
    var completed: Boolean,
    var deleted: Boolean,
    var startedAt: Long
)
