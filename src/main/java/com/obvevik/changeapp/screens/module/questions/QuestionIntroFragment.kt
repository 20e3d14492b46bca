/*
 * Shows the intro screen for a course's certificate test and lets the user start it. newInstance
 * stores the course uuid and an unlocked flag in the arguments. onCreateView reads them, looks the
 * course up in CourseRepository, and loads one of two HTML texts into a WebView depending on
 * whether tries remain. The start button opens the questions screen for courseId and is enabled
 * only when the course is unlocked and tries remain.
 */
package com.obvevik.changeapp.screens.module.questions

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository

class QuestionIntroFragment: BaseFragment() {


    /**
     * Set from ARG_COURSE in onCreateView; if that argument is absent it stays empty and is passed
     * on as is when the test starts.
     */
    private var courseId = ""

    companion object {
        fun newInstance(uuid : String, unlocked : Boolean): QuestionIntroFragment {
            val fragment = QuestionIntroFragment()
            val args = Bundle()
            args.putString("ARG_COURSE", uuid)
            args.putSerializable("ARG_UNLOCKED", unlocked)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Intro template; each {COURSE_TITLE} is replaced with the certificate title. The font url is
     * relative, so it resolves against the asset base URL given to loadDataWithBaseURL.
     */
    private val htmlText = """
    <style>
        @font-face { font-family: 'raleway'; src: url('fonts/raleway_medium.ttf'); }
        body,html { font-family: 'raleway'; padding: 0 8px; font-size: 14px; }
    </style>
      <h3>Erhalte ein Zertifikat als {COURSE_TITLE}</h3>
      <p>Du kannst ein {COURSE_TITLE} Zertifikat der Nordwind Akademie erhalten.</p>
      <p><b>So erhältst du das Zertifikat</b></p>
      <p>Beantworte 80% der Test-Fragen und du erhältst das Zertifikat an deine hinterlegte E-Mail Adresse zugeschickt.</p>
      <br/>Du hast drei Versuche um den Test zu bestehen
      <p><b>Teilnahmeberechtigung am Abschlusstest</b></p>
      <p>Du kannst den Test machen sobald du...</p>
      <ul>
        <li>den Input vollständig gelesen oder angehört hast...</li>
        <li>die Austauschfrage beantwortet hast...</li>
        <li>und du alle Challenges abgeschlossen hast...</li>
      </ul>
    """

    /**
     * Shown instead of the template once the course has no tries left; it has no placeholder.
     */
    private val noTriesText = """
    <style>
        @font-face { font-family: 'raleway'; src: url('fonts/raleway_medium.ttf'); }
        body,html { font-family: 'raleway'; padding: 0 8px; font-size: 14px; }
    </style>
    <p>Dieses Zertifikat ist für dich leider nicht mehr erreichbar, da du den Test drei Mal nicht bestanden hast.</p>
    <p>Nimm dir gleich den nächsten Kurs vor, bestimmt klappt es dann.</p>
    """

    override fun getToolbarTitle(): Int? {
        return null
    }

    /**
     * Does nothing unless the host activity is MainActivity.
     */
    private fun onQuestionsClicked() {
        val mainActivity = activity
        if (mainActivity is MainActivity) {
            mainActivity.loadFragment(QuestionsFragment.newInstance(courseId), true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_questions_intro, container, false)

        // Stays true when the arguments, the uuid or the course are missing, so the button then
        // depends on the unlocked flag alone.
        var availableTries = true
        arguments?.let { bundle ->
            bundle.getString("ARG_COURSE")?.let { uuid ->
                courseId = uuid
                val course = CourseRepository.getOneById(uuid)
                // A course without certificateTitle, or one not found, shows the fallback title
                // "Kurs".
                var customTitle = course?.certificateTitle ?: "Kurs"
                course?.let {
                    // For example, availableTries 0 selects noTriesText and disables the start
                    // button, while 1 or more keeps the template.
                    availableTries = it.availableTries > 0
                }
                view.findViewById<TextView>(R.id.customTitleText).text =
                    getString(R.string.cert_tile_title) + "\n$customTitle"

                view.findViewById<WebView>(R.id.introText)
                    .run {
                        setBackgroundColor(Color.TRANSPARENT)
                        loadDataWithBaseURL(
                            "file:///android_asset/",
                            if (availableTries) htmlText.replace("{COURSE_TITLE}", customTitle) else noTriesText,
                            "text/html",
                            "UTF-8",
                            null
                        )

                    }
            }
        }

        view.findViewById<Button>(R.id.btnStart)
            .run {
                // A missing or false unlocked flag disables the button whatever the tries.
                isEnabled = (arguments?.getBoolean("ARG_UNLOCKED", false) ?: false) && availableTries
                setOnClickListener {
                    onQuestionsClicked()
                }
            }
        return view
    }



}
