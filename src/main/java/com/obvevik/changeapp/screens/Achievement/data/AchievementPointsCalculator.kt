/*
 * Turns a point total into a rank title, a level within that rank and a fill percentage, using a
 * rank table copied from ScoreRanksRepository once it reports ready. isInitialized starts false
 * and is posted true when the table arrives; until then convert returns a default RankResult.
 */
package com.obvevik.changeapp.screens.Achievement.data

import androidx.lifecycle.MutableLiveData

object AchievementPointsCalculator {
    private var rankTable: ArrayList<ScoreRankDetails> = ArrayList()
    var isInitialized: MutableLiveData<Boolean> = MutableLiveData()
    init {
        isInitialized.postValue(false)
        
        // Observed for the whole process; each true value re-reads the table and posts true again.
        ScoreRanksRepository.isInitialized.observeForever {
            if (it != null && it) {
                rankTable = ScoreRanksRepository.listOfItems
                isInitialized.postValue(true)
            }
        }
    } 
    
    fun convert(points: Int): RankResult {
        val result = RankResult()
        
        if (rankTable.isEmpty()) {
            return result
        }

        // Picks the first rank whose maxPoints is at least points, so the table must be ordered by
        // rising maxPoints.
        for (s in rankTable) {
            if (s.maxPoints >= points) {
                result.rank = s.title
                result.levelMax = s.levelMinPoints.size
                // Level is the 1-based index of the first threshold at or above points. For
                // example, thresholds [50, 100, 200] and 80 points give level 2 of 3, which is
                // 66.0 percent by integer division.
                for (xp in 0 until s.levelMinPoints.size) {
                    if (s.levelMinPoints[xp] >= points) {
                        result.level = xp+1
                        break
                    }
                }
                // No threshold reaches points, so the top level is used.
                if (result.level == -1) {
                    result.level = s.levelMinPoints.size
                }
                result.percentage = if (result.levelMax != 0 && result.level != 0) (result.level * 100 / result.levelMax).toFloat() else 0.toFloat()
                return result
            }
        }
        // Points above every maxPoints fall back to the last rank.
        val s = rankTable.last()
        result.rank = s.title
        result.levelMax = s.levelMinPoints.size
        for (xp in 0 until s.levelMinPoints.size) {
            if (s.levelMinPoints[xp] >= points) {
                result.level = xp+1
                break
            }
        }
        if (result.level == -1) {
            result.level = s.levelMinPoints.size
        }
        result.percentage = if (result.levelMax != 0) (result.level * 100 / result.levelMax).toFloat() else 0.toFloat()
        return result
    }
}
