/*
 * One rank band: its point range and per-level thresholds, which convert scans in order.
 */
package com.obvevik.changeapp.screens.Achievement.data

class ScoreRankDetails(
    val uuid: String,
    val title: String,
    val minPoints: Int,
    val maxPoints: Int,
    var levelMinPoints: List<Int>
)
