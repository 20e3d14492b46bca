/*
 * Shows a congratulation screen after a module or a challenge is finished, and ranks the user with
 * the points that item adds. Fragment arguments are read in onCreate. onCreateView inflates the
 * layout, gets the view model and starts a shake animation, and doView runs from a callback posted
 * on the animated view. doView fills the texts by type and sets the button to navigate back
 * through popTwiceThenLoad or pop. For challenges it also lists up to three recommended lessons
 * that open the same way.
 */
package com.obvevik.changeapp.screens.Achievement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.Achievement.data.AchievementViewModel
import com.obvevik.changeapp.screens.Achievement.data.RankResult
import com.obvevik.changeapp.screens.module.ModuleFragment
import com.obvevik.changeapp.screens.module.data.ModulesRepository
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository

//typeId 0 = module
//typeId 2 = challenge

class AchievementFragment : Fragment() {
    /**
     * Chooses the branch in doView: 0 fills a module message and 2 fills a challenge message. With
     * 1 or any other value, the views keep their layout defaults. It stays null when there are no
     * arguments, and then no branch matches.
     */
    private var achievementTypeId: Int? = null
    private var achievementItemUuid: String? = null
    private var achievementParentUuid: String? = null
    /**
     * Added to the user's stored points before ranking. For example, 120 stored plus 30 here makes
     * the call convert(150).
     */
    private var achievementItemPoints: Int = 0

    private lateinit var containerRelated: ViewGroup
    private lateinit var rvRelated: RecyclerView

    private lateinit var viewModel: AchievementViewModel
    private lateinit var v: View
    internal lateinit var mTitleTextView: TextView
    internal lateinit var mRankTextView: TextView
    internal lateinit var mLevelTextView: TextView
    private lateinit var mProgress: ProgressBar
    internal lateinit var mDescriptionMain: TextView
    internal lateinit var mDescriptionSecond: TextView
    internal lateinit var mDescriptionThird: TextView
    internal lateinit var mNextButton: Button

    /**
     * Set at the start of doView, before any text reads it. Reading it earlier throws, because it
     * is lateinit.
     */
    internal lateinit var rankResult: RankResult


    /**
     * When arguments is null, the fields keep null and 0. Bundle.getInt gives 0 for a missing key,
     * so a bundle without a type selects the module branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            achievementTypeId = it.getInt(ACHIEVEMENT_TYPE)
            achievementItemUuid = it.getString(ACHIEVEMENT_ITEM_UUID)
            achievementParentUuid = it.getString(ACHIEVEMENT_PARENT_UUID)
            achievementItemPoints = it.getInt(ACHIEVEMENT_ITEM_POINTS)
        }
    }

    companion object {
        private const val ACHIEVEMENT_TYPE = "ACHIEVEMENT_TYPE"
        private const val ACHIEVEMENT_ITEM_UUID = "ACHIEVEMENT_ITEM_UUID"
        private const val ACHIEVEMENT_PARENT_UUID = "ACHIEVEMENT_PARENT_UUID"
        private const val ACHIEVEMENT_ITEM_POINTS = "ACHIEVEMENT_ITEM_POINTS"

        /**
         * Puts values under the same keys that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(achievementTypeId: Int,achievementItemUuid: String,achievementParentUuid: String,achievementItemPoints: Int ) : AchievementFragment = AchievementFragment().apply {
            arguments = Bundle().apply {
                putInt(ACHIEVEMENT_TYPE, achievementTypeId)
                putString(ACHIEVEMENT_ITEM_UUID, achievementItemUuid)
                putString(ACHIEVEMENT_PARENT_UUID, achievementParentUuid)
                putInt(ACHIEVEMENT_ITEM_POINTS, achievementItemPoints)
            }
        }
    }

    private fun shakeIt() {
        val shake = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake)
        // postOnAnimation runs doView once, on the next animation frame of this view, rather than
        // when the shake ends. v must already be inflated.
        v.findViewById<ConstraintLayout>(R.id.achievementProgress).postOnAnimation {
            doView()
        }
        v.findViewById<ConstraintLayout>(R.id.achievementProgress).startAnimation(shake)
    }

    private fun doView(){

        // With no current user or no stored points, the rank is computed from 0 and this item's
        // points are not added.
        val currentPoints = ChAppManager.currentUser?.achievementPoints
        if(currentPoints==null){
            rankResult = AchievementPointsCalculator.convert(0)
        }else{
            rankResult = AchievementPointsCalculator.convert(currentPoints + achievementItemPoints)
        }

        mTitleTextView = v.findViewById(R.id.achievementTitle)
        mRankTextView = v.findViewById(R.id.itemModuleRank)
        mLevelTextView = v.findViewById(R.id.itemRank)
        mProgress = v.findViewById(R.id.progressBar)
        // The percentage is truncated to an Int, so 67.9 sets the progress to 67.
        mProgress.progress = rankResult.percentage.toInt()
        mDescriptionMain = v.findViewById(R.id.achievementDescriptionMain)
        mDescriptionSecond = v.findViewById(R.id.achievementDescriptionSecond)
        mDescriptionThird = v.findViewById(R.id.achievementDescriptionThird)
        mNextButton = v.findViewById(R.id.achievementButton)

        /* related */
        containerRelated = v.findViewById(R.id.containerRelated)
        rvRelated = v.findViewById(R.id.recyclerViewRelated)

        when(achievementTypeId){
            0->{
                // Throws if the argument had no uuid. If no module matches, nothing is filled and
                // the button keeps no listener.
                val contractModule= ModulesRepository.getOneById(achievementItemUuid!!)
                if(contractModule!=null){
                    mTitleTextView.text = resources.getText(R.string.congrats_title_module)
                    mRankTextView.text = rankResult.rank
                    mLevelTextView.text = "Level ${rankResult.level}"
                    mDescriptionMain.text = resources.getString(R.string.congrats_message_module_before)
                    mDescriptionSecond.text = contractModule.title
                    mDescriptionThird.text = resources.getString(R.string.congrats_message_module_after)
                    mNextButton.text = resources.getText(R.string.congrats_back_to_module_list)
                    mNextButton.setOnClickListener {
                        // Drops two back-stack entries, then shows a fresh module list.
                        popTwiceThenLoad(ModuleFragment())
                    }
                }
            }
            1->{}
            2->{
                // A missing uuid becomes an empty-string lookup, so contractChallenge may be null.
                // The texts below then show a null subheadline.
                val contractChallenge = ChallengeRepository.getOneById(achievementItemUuid ?: "")

                // The observer is tied to the view lifecycle. It refills the texts and replaces
                // the click listener on every emission.
                viewModel.getLesson(contractChallenge?.uuid ?: "")
                    .observe(viewLifecycleOwner,
                        Observer<ContractLesson> {lesson ->
                            mTitleTextView.text = resources.getText(R.string.congrats_title_challenge)
                            mRankTextView.text = rankResult.rank
                            mLevelTextView.text = rankResult.level.toString()
                            mDescriptionMain.text = resources.getString(R.string.congrats_message_challenge_before)
                            mDescriptionSecond.text = contractChallenge?.subheadline
                            mDescriptionThird.text = resources.getString(R.string.congrats_message_challenge_after)

                            // The lesson counts as complete when its current progress equals its
                            // maximum. At 5 of 5, the button unwinds to the "popStop" entry. At 4
                            // of 5, it reloads that lesson's challenge list.
                            val pop = (lesson.progressCurrent == lesson.progressMax)

                            mNextButton.text = resources.getText(if(pop){
                                R.string.congrats_back_to_lesson_list
                            }else{
                                R.string.congrats_back_to_challenge_list
                            })
                            mNextButton.setOnClickListener {
                                if(pop){
                                    pop()
                                }else{
                                    // If lesson.uuid is null, the two pops still happen but
                                    // nothing is loaded.
                                    popTwiceThenLoad(lesson.uuid?.let { ChallengeFragment.newInstance(it) })
                                }
                            }
                        })
                // Runs right away, not inside the observer. When the challenge is null, the
                // related container keeps its layout visibility.
                contractChallenge?.uuid?.let { setupRecommended(it) }
            }
        }
    }

    /**
     * Two back-stack entries are popped at once before [next] is loaded. If the host is not a
     * MainActivity, the pops still happen but nothing is loaded. The fragment manager and the
     * activity are taken first, because the first pop removes this fragment from both.
     */
    private fun popTwiceThenLoad(next: Fragment?) {
        val fm = this.fragmentManager
        val mainActivity = activity as? MainActivity
        fm?.popBackStackImmediate()
        fm?.popBackStackImmediate()
        next?.let { mainActivity?.loadFragment(it) }
    }

    // Pops the back stack down to the entry tagged "popStop"
    internal fun pop(){
        // popBackStack is asynchronous, so the entry count does not change inside the loop.
        // Indexing down from the top therefore visits each entry once and queues one pop per entry
        // above "popStop". The tagged entry itself stays. Without it, every entry is popped. If
        // the fragment is detached, activity is null and nothing happens.
        activity?.apply {
            val fm = this.supportFragmentManager
            var backStackId = fm.backStackEntryCount - 1
            while (backStackId >= 0) {
                val backEntry = fm.getBackStackEntryAt(backStackId)
                if (backEntry.name == "popStop") {
                    break
                }
                fm.popBackStack()
                backStackId--
            }
        }
    }


    private fun setupRecommended(challengeUuid: String) {
        // Recommended ids are read from the lesson stored under the challenge's uuid. A null or
        // empty list hides the whole related section.
        val recommendedLessons = LessonsRepository.getLesson(challengeUuid)?.recommendedLessons
        if (recommendedLessons == null || recommendedLessons.isEmpty()) {
            containerRelated.visibility = View.GONE
            return
        }

        // Ids with no matching lesson are dropped before the first three are kept. For example,
        // five ids with one unknown give four lessons, and three are shown.
        val lessons = recommendedLessons.mapNotNull {
            LessonsRepository.getOneById(it)

        }.take(3)

        rvRelated.adapter = RecommendedLessonsAdapter(lessons) {
            // A tapped lesson replaces the two popped entries, the same way the main button does.
            popTwiceThenLoad(LessonFragment.newInstance(it.uuid, it.title))
        }
        rvRelated.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        containerRelated.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // v must be set before shakeIt, which looks up the animated view through it.
        v = inflater.inflate(R.layout.fragment_achievement, container, false)
        // Obtained here so that the challenge branch of doView, which runs later from the posted
        // callback, finds it set.
        viewModel = ViewModelProviders.of(this).get(AchievementViewModel::class.java)
        shakeIt()
        return v
    }
}
