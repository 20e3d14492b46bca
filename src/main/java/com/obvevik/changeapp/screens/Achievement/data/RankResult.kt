/*
 * Holds convert's output; -1 and an empty rank mean nothing was computed.
 */
package com.obvevik.changeapp.screens.Achievement.data

class RankResult {
    var rank: String = ""
    var level: Int = -1
    var levelMax: Int = -1
    var percentage: Float = -1f
}
