/*
 * Checks the level-up screen shown after a challenge and the conversion from points to rank that
 * it relies on, against the replacement server. Both tests first wait until
 * AchievementPointsCalculator reports isInitialized, since conversion needs the rank table. The
 * first test also waits for the challenge and lesson data, opens AchievementFragment in a newly
 * registered user's MainActivity, and follows a recommended lesson into LessonFragment. The second
 * test calls convert directly with values at the rank and level boundaries.
 */
package com.obvevik.changeapp

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.screens.Achievement.AchievementFragment
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.Achievement.data.ScoreRanksRepository
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** The level-up screen after a challenge, and the ranks it converts points with. */
@RunWith(RobolectricTestRunner::class)
class AchievementTest {
    @Before fun server() {
        TestSupport.startServer()
        // Gives every data source empty media info, so the shadow player accepts whatever audio
        // the screens load.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }   // the recommended lesson's audio
    }

    @Test fun levelUpShowsRankLevelProgressAndRecommendedLessons() {
        val main = TestSupport.startMain(email = TestSupport.register("achiever"))   // 0 points
        // Waits for every store the fragment reads: the challenge it congratulates on, the lesson
        // it recommends, and the rank table.
        TestSupport.waitFor("challenges, lessons and ranks") {
            ChallengeRepository.getOneById("cha-1") != null && LessonsRepository.getOneById("les-2") != null &&
                    AchievementPointsCalculator.isInitialized.value == true
        }
        main.loadFragment(AchievementFragment.newInstance(2, "cha-1", "les-1", 60), true)   // as ChallengeDetailFragment does
        val shown = { main.supportFragmentManager.findFragmentById(R.id.frame_container) }
        // The wait checks the title's text rather than the fragment itself, because that text
        // exists only once the fragment has built its view and filled it.
        TestSupport.waitFor("the level-up screen") {
            shown()?.view?.findViewById<TextView>(R.id.achievementTitle)?.text?.toString() == main.getString(R.string.congrats_title_challenge)
        }
        // requireView is safe to call only after the wait above. The checks pin the rank, level
        // and progress shown, the challenge's description, and a button leading back to the
        // challenge list.
        val v = shown()!!.requireView()
        assertEquals("Einsteiger", v.findViewById<TextView>(R.id.itemModuleRank).text.toString())
        assertEquals("3", v.findViewById<TextView>(R.id.itemRank).text.toString())
        assertEquals(75, v.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("Nur zuhören, nicht antworten", v.findViewById<TextView>(R.id.achievementDescriptionSecond).text.toString())
        assertEquals(main.getString(R.string.congrats_back_to_challenge_list), v.findViewById<TextView>(R.id.achievementButton).text.toString())

        // The recommended lessons sit in their own visible container. Exactly one row is expected,
        // and it is les-2's lesson.
        val related = v.findViewById<RecyclerView>(R.id.recyclerViewRelated)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.containerRelated).visibility)
        TestSupport.waitFor("the recommended lesson") { related.childCount == 1 }
        assertEquals("Klar formulieren", related.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())

        // Tapping the row replaces the shown fragment with a LessonFragment whose LESSON_ITEM
        // argument holds the lesson id.
        related.getChildAt(0).performClick()
        TestSupport.waitFor("the recommended lesson's screen") { shown()?.arguments?.getString("LESSON_ITEM") == "les-2" }
        assertEquals(LessonFragment::class.java, shown()!!.javaClass)
    }

    /**
     * Converting points needs only the rank table, so this test signs in without opening any
     * screen.
     */
    @Test fun pointsGiveRankLevelAndProgress() {
        TestSupport.signIn()
        // Merely referring to the object runs its initializer; the wait below shows the ranks
        // become ready after it.
        ScoreRanksRepository
        TestSupport.waitFor("the ranks") { AchievementPointsCalculator.isInitialized.value == true }
        // Reduces each result to rank, level and whole percentage, so that each case compares as a
        // single list.
        fun converted(points: Int) = AchievementPointsCalculator.convert(points).let { listOf(it.rank, it.level, it.percentage.toInt()) }
        // Within the first rank, 0 points is level 1 at 25 percent and 99 points is level 4 at 100
        // percent. 100 points starts the next rank at level 1, and 151 points reaches its level 2.
        assertEquals(listOf("Einsteiger", 1, 25), converted(0))
        assertEquals(listOf("Einsteiger", 4, 100), converted(99))
        assertEquals(listOf("Fortgeschritten", 1, 25), converted(100))       // next rank, below its first threshold
        assertEquals(listOf("Fortgeschritten", 2, 50), converted(151))
        assertEquals(listOf("Profi", 3, 100), converted(5000))               // above every rank: the last, full
    }
}
