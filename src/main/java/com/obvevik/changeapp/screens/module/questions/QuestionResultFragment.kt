/*
 * Shows the test score after the questions, reading answers from a QuestionsViewModel scoped to
 * the parent fragment, so it shares that fragment's state. Each time the view is created with
 * non-empty answers, it sends them, binds the percentage and course data, and sets a passed or
 * failed title.
 */
package com.obvevik.changeapp.screens.module.questions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.obvevik.changeapp.R
import com.obvevik.changeapp.databinding.FragmentQuestionResultBinding
import com.obvevik.changeapp.screens.module.questions.data.QuestionsViewModel

class QuestionResultFragment : Fragment() {

    private var viewModel: QuestionsViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentQuestionResultBinding>(inflater, R.layout.fragment_question_result, container, false)
        this.parentFragment?.let {
            // Without a parent fragment, viewModel stays null and nothing is sent or bound.
            viewModel = ViewModelProviders.of(it).get(QuestionsViewModel::class.java)
        }
        binding.btnFinish.setOnClickListener {
            // Pops the back stack of the manager that holds the parent fragment.
            parentFragment?.fragmentManager?.popBackStack()
        }
        observeVm(binding)
        return binding.root
    }

    private fun observeVm(binding: FragmentQuestionResultBinding) {
        viewModel?.let {vm ->
            vm.userAnswers?.let {
                if (it.isNotEmpty()) {
                    vm.sendAnswers(it)
                    val right = it.filter { it.userAnswerCorrect == true}
                    // Percentage of answers marked correct. For example, 6 of 7 gives 85.71, shown
                    // as 85 because toInt truncates, yet it passes because the check below uses
                    // the unrounded value and requires more than 85.
                    val result = ((right.size.toDouble()/it.size)*100)
                    binding.setPercent(result.toInt())

                    vm.courseMeta?.let { metaData ->
                        binding.course = metaData
                    }
                    if (result > 85) {
                        binding.resultTitle.setText(R.string.cert_result_title_passed)
                    }
                    else {
                        binding.resultTitle.setText(R.string.cert_result_title_failed)
                    }
                }
            }
        }
    }

}
