/*
 * Shows one contact's details by reading USER_ID from the launch extras, wiring up the views and
 * asking ContactDetailsViewModel to load that id. The screen fills in only when the returned
 * LiveData emits true. refreshUi sets rank, level and progress from rankResult. It then shows
 * either the real name with an optional image, or the pseudonym with the level section hidden. The
 * start-chat button passes the same id to ChatDetailActivity as CONVERSATION_CONTACT_ID. Views and
 * vm must be assigned before observeVm runs, because the observer can call refreshUi.
 */
package com.obvevik.changeapp.screens.contact

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.chat.ChatDetailActivity

import de.hdodenhof.circleimageview.CircleImageView

class ContactDetailsActivity : BaseActivity()
{
  private lateinit var vm : ContactDetailsViewModel
  private lateinit var customTitle : TextView
  private lateinit var customBackButton : ImageView
  private lateinit var startChatButton : Button

  // achievement view & title
  private lateinit var levelTitle : TextView
  private lateinit var userLevel : View
  private lateinit var percentage : ProgressBar
  private lateinit var rank : TextView
  private lateinit var level : TextView

  // images
  private lateinit var contactImage : CircleImageView

  /**
   * Stays 0 when the extras lack USER_ID, since Bundle.getInt returns 0 for a missing key.
   */
  private var userId :Int = 0

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)

    val extras = intent.extras

    // finish() does not return from onCreate, so setup continues with userId 0 when there are no
    // extras.
    if (extras != null)
      userId = extras.getInt("USER_ID")
    else
      finish()

    setContentView(R.layout.activity_contact_details)

    customTitle = findViewById<TextView>(R.id.customTitleText)
    levelTitle = findViewById(R.id.progressTitleTextView)
    userLevel = findViewById(R.id.contactDetailsProgress)

    customBackButton = findViewById<ImageView>(R.id.customBackButton)
    customBackButton.setOnClickListener {
      finishAfterTransition()
    }

    startChatButton = findViewById<Button>(R.id.contactDetailsStartChatButton)
    startChatButton.setOnClickListener {
      val intent = Intent(this, ChatDetailActivity::class.java)
      intent.putExtra("CONVERSATION_CONTACT_ID", userId)
      startActivity(intent)
    }

    // ViewModelProviders returns the same ViewModel instance for this activity across
    // configuration changes.
    vm = ViewModelProviders.of(this).get(ContactDetailsViewModel::class.java)
    percentage = findViewById(R.id.progressBar)

    observeVm()
  }

  private fun refreshUi()
  {
    level = findViewById(R.id.itemModuleRank)
    rank = findViewById(R.id.itemRank)
    contactImage = findViewById<CircleImageView>(R.id.profileImageView)

    // vm.rankResult is only assigned when the contact was found, and this runs only after a true result.
    rank.text = vm.rankResult.rank
    // Builds the label from the level value, so level 3 shows as "Level 3".
    level.text = "Level " + vm.rankResult.level
    // toInt drops any fractional part, so 42.9 would show as 42.
    percentage.progress = vm.rankResult.percentage.toInt()

    if (!vm.anonymous)
    {
      customTitle.text = vm.firstName + " " + vm.lastName

      if (vm.image != null)
        // Values of five characters or fewer are skipped, so a 3-character image string loads
        // nothing and the view keeps its layout default.
        if (vm.image.length > 5)
          ImageHelper.loadImage(this, vm.image, contactImage)
    }
    else
    {
      customTitle.text = vm.pseudonym
      // Anonymous contacts hide both the progress title and the progress view, though rank and
      // level text were still set above.
      levelTitle.visibility = View.GONE
      userLevel.visibility = View.GONE
    }
  }

  private fun observeVm()
  {
    val liveData = vm.getById(userId)

    // The observer is bound to this activity's lifecycle, and a false result leaves the screen
    // unfilled.
    liveData.observe(this, Observer { complete ->
      if (complete == true)
        refreshUi()
    })

  }
}
