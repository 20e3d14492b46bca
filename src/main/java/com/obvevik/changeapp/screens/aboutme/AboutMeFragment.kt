/*
 * Shows the signed-in user's profile: their name and avatar, buttons that open profile editing,
 * contacts and settings, and a two-tab pager. A spinner whose blank first entry is its resting
 * state offers camera, gallery or no image. A camera or gallery choice launches ImagePicker, and
 * its result returns through onActivityResult. Choosing no image writes the placeholder directly.
 * Both paths overwrite the same app-private profileImageFile and then call updateProfile, which
 * hands that file, or null when noPicture is set, to ChAppManager. observeVm renders the user from
 * ChAppManager's LiveData and keeps PrefsHelper's profile image stamp in line with whether the
 * user has an image.
 */
package com.obvevik.changeapp.screens.aboutme

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.signature.ObjectKey
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.components.SwSpinner
import com.obvevik.changeapp.helper.GlideApp
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.aboutme.settings.SettingsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream

import kotlin.io.copyTo

class AboutMeFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    private lateinit var v : View
    private lateinit var avatarIv: CircleImageView
    private lateinit var nameTextView: TextView
    private lateinit var editProfile : ImageView
    private lateinit var contactsBtn : Button
    private lateinit var settingsBtn : Button
    private lateinit var spinner: SwSpinner
    private lateinit var profileImageFile: File
    /**
     * True after "use no image" and false after a successful pick; updateProfile reads it to
     * choose between sending the file and sending null.
     */
    private var noPicture = false

    override fun getToolbarTitle(): Int {
        return R.string.navigation_bottom_profile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        v = inflater.inflate(R.layout.fragment_about_me, container, false)
        profileImageFile = File(context?.filesDir, "profileImage.jpg")

        spinner = v.findViewById(R.id.spinner)
        spinner.onItemSelectedListener = this

        // Position 0 is blank so nothing shows until a choice is made; positions 1 to 3 match the
        // branches in onItemSelected.
        val spinnerListItems = ArrayList<String?>().apply {
            add("")
            add(resources.getString(R.string.camera))
            add(resources.getString(R.string.gallery))
            add(resources.getString(R.string.use_no_image))
        }

        val adapter = object: ArrayAdapter<String?>(
            requireContext(),
            android.R.layout.simple_spinner_item,
            spinnerListItems
        ) {
            // Position 0 gets a zero-height view so the blank entry is hidden in the list. The
            // other positions pass a null convertView, so a recycled zero-height view is never
            // reused for a real entry.
            override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
            ): View {
                return if (position == 0) {
                    TextView(context).apply {
                        // Hide the empty first entry in the drop-down
                        height = 0
                    }
                } else super.getDropDownView(position, null, parent)
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        avatarIv = v.findViewById(R.id.profileImageView)
        nameTextView = v.findViewById(R.id.usernameTextView)
        contactsBtn = v.findViewById(R.id.contactsButton)
        settingsBtn = v.findViewById(R.id.settingsButton)
        editProfile = v.findViewById(R.id.editProfileButton)

        editProfile.setOnClickListener {
            val intent = Intent(activity, EditProfileActivity::class.java)
            startActivity(intent)
        }

        contactsBtn.setOnClickListener {
            (activity as MainActivity).loadFragment(
                ContactFragment.newInstance(
                    false
                ), true
            )
        }

        settingsBtn.setOnClickListener {
            val intent = Intent(activity, SettingsActivity::class.java)
            startActivity(intent)
        }

        observeVm()
        setupPager()
        return v
    }

    private fun observeVm() {
        // Bound to viewLifecycleOwner, so updates stop arriving once this view is destroyed, even
        // though the fragment lives on.
        ChAppManager.getOneById(false).observe(viewLifecycleOwner, Observer { contractUser ->
            contractUser?.let {
                // anonymous is nullable, so null is treated the same as false and the real name is
                // shown.
                if (it.anonymous == true) {
                    nameTextView.text = "${it.pseudonym} (anonym)"
                } else {
                    nameTextView.text = "${it.firstName} ${it.lastName}"
                }

                // With no image, the stamp is written only if PrefsHelper does not already hold a
                // valid one. With an image, the remote image is loaded and the stamp is set to
                // -1L.
                if (it.image.isNullOrEmpty()) {
                    if (!PrefsHelper.isValidStamp(context!!)) {
                        PrefsHelper.setProfileImageStamp(context!!)
                    }
                } else {
                    GlideApp.with(avatarIv)
                            .load(it.image)
                            .placeholder(R.drawable.avatar_placeholder)
                            .signature(ObjectKey(profileImageFile.length()))
                            .into(avatarIv)
                    PrefsHelper.setProfileImageStamp(context!!, -1L)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // A Spinner reports a selection only when it changes, so going back to 0 lets the same
        // option fire again later. The resulting position-0 callback matches no branch below.
        spinner.setSelection(0, false)
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        when(position) {
            1 -> {
                // The picked file comes back through onActivityResult.
                ImagePicker.with(this)
                        .cameraOnly()
                        .compress(800)
                        .start()
            }
            2 -> {
                ImagePicker.with(this)
                        .galleryOnly()
                        .compress(800)
                        .start()
            }
            3-> {
                noPicture()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>) {
    }


    private fun noPicture() {
        spinner.setSelection(0, false)
        // The placeholder is scaled to 600x600 and saved as a JPEG at quality 90 over
        // profileImageFile. Write errors are ignored and the update still goes ahead.
        val defaultImage = BitmapFactory.decodeResource(resources, R.drawable.avatar_placeholder)
        val newBitmap = ImageHelper.scaleImage(defaultImage, 600, 600)
        try {
            val fOut = FileOutputStream(profileImageFile)
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
            fOut.close()
        } catch (e: Exception) {

        }
        noPicture = true
        context?.let { PrefsHelper.setProfileImageStamp(it) }
        // Drops whatever Glide last loaded into the avatar view.
        GlideApp.with(avatarIv).clear(avatarIv)
        updateProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick changes nothing here; onResume resets the spinner on return.
        if (resultCode == Activity.RESULT_OK) {

            spinner.setSelection(0, false)
            val pickedFile = ImagePicker.getFile(data)
            pickedFile?.let {
                try {
                    // overwrite = true replaces the previous image. If the copy throws,
                    // updateProfile still sends whatever the file holds.
                    it.copyTo(profileImageFile, true)
                } catch (e: Exception) {

                }
                noPicture = false
                updateProfile()
            }
        }
    }

    private fun updateProfile() {
        val file = if (noPicture) {
            null
        } else {
            profileImageFile
        }
        // Sends two empty strings followed by the file, or null when noPicture is set.
        ChAppManager.updateProfile(
                "",
                "",
                file)
    }

    private fun setupPager() {
        val pager = v.findViewById<ViewPager2>(R.id.viewPager)
        // the fragment outlives its view: a pager restored from the last view's state would look for pages that are gone
        pager.isSaveEnabled = false
        val layout = v.findViewById<TabLayout>(R.id.tabLayout)

        pager.adapter = object : FragmentStateAdapter(this) {
            // getItemCount is 2, so only positions 0 and 1 occur: 0 is the level page and 1 is the
            // certificate collection.
            override fun createFragment(position: Int) = if (position == 0) LevelFragment() else CertCollectionFragment()
            override fun getItemCount() = 2
        }

        // The tab labels follow the same position order as createFragment.
        TabLayoutMediator(layout, pager) { tab, position ->
            tab.text = if (position == 0) "Level" else "Zertifikate"
        }.attach()
    }

}
