/*
 * Screen where the current user held by ChAppManager sets or removes a nickname. onCreate wires
 * the views, registers a TextWatcher, then calls observeUser, which loads the user and seeds the
 * anonymize flag and the button label. The watcher and observeUser share that flag, and
 * saveChanges reads it to decide whether to enqueue setNickName or removeNickName on AuthService.
 * Either request, on a usable response, calls ChAppManager.getOneById(true), shows a toast and
 * closes the screen; errors only show a toast and leave the screen open.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.aboutme.data.ContractUser
import com.obvevik.changeapp.screens.aboutme.settings.data.ChangeNicknameResponse
import com.obvevik.changeapp.screens.aboutme.settings.data.RemoveNicknameResponse

import retrofit2.Call
import retrofit2.Response

class ChangeNicknameActivity : BaseActivity() {
    private lateinit var button_save_nickname    : Button;
    private lateinit var text_nickname           : TextInputEditText;
    private lateinit var customTitle             : TextView;
    private lateinit var customBackButton        : ImageView;

    /**
     * Each save assigns a new call here, so these hold only the most recent request.
     */
    private lateinit var changeCall             : Call<ChangeNicknameResponse>
    private lateinit var removeCall             : Call<RemoveNicknameResponse>

    /**
     * Set only in observeUser; the watcher compares typed text against its pseudonym.
     */
    private var user                            : ContractUser? = null;
    /**
     * True means the save button sends the typed text; false means it removes the nickname.
     */
    private var anonymize                       : Boolean = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_nickname)

        this.button_save_nickname           = findViewById(R.id.change_nickname_button)
        this.text_nickname                  = findViewById(R.id.change_nickname_text);

        this.customTitle             = findViewById(R.id.customTitleText)
        this.customTitle.text        = this.resources.getString(R.string.activate_nickname)
        this.customBackButton        = findViewById(R.id.customBackButton)
        this.customBackButton.setOnClickListener {
            this.finishAfterTransition()
        }

        this.button_save_nickname.setOnClickListener {
            saveChanges(this.text_nickname.text.toString())
        }

        this.text_nickname.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A nickname differing from the current one gets saved; an empty or unchanged one gets removed
                if((s == null || s.length != 0) && s?.toString() != user?.pseudonym){
                    button_save_nickname.text   = getString(R.string.activate_nickname)
                    anonymize                   = true;
                }else{
                    button_save_nickname.text   = getString(R.string.remove_nickname)
                    anonymize                   = false;
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Runs after the watcher is registered, so the setText inside it fires afterTextChanged
        // first. The label and flag assigned after setText then replace what the watcher chose.
        this.observeUser();
    }

    private fun saveChanges(v : String?){
        if(this.anonymize) {
            // A null argument is sent as an empty string.
            setNickname(v ?: "")
        }else{
            deleteNickname()
        }
    }

    private fun setNickname(v : String){

        this.changeCall = AuthService.getService().setNickName(v);
        this.changeCall.enqueue(object : retrofit2.Callback <ChangeNicknameResponse>{
            override fun onResponse(call: Call<ChangeNicknameResponse>, response: Response<ChangeNicknameResponse>) {
                if(response.isSuccessful)
                {
                    val result: ChangeNicknameResponse? = response.body()
                    // A successful response with no nickname in the body shows no toast and keeps
                    // the screen open.
                    if(result?.nickname != null) {
                        ChAppManager.getOneById(true)
                        Toast.makeText(baseContext, "Dein Spitzname wurde angepasst!", Toast.LENGTH_LONG).show()
                        finishAfterTransition()
                    }
                } else {
                    Toast.makeText(baseContext, "Fehler beim Speichern des Nickname!", Toast.LENGTH_LONG).show()
                }
            }

            // Covers requests that got no usable HTTP response, such as network errors; the
            // message matches the unsuccessful-status branch.
            override fun onFailure(call: Call<ChangeNicknameResponse>, t: Throwable) {
                Toast.makeText(baseContext, "Fehler beim Speichern des Nickname!", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun deleteNickname(){
        this.removeCall = AuthService.getService().removeNickName();
        this.removeCall.enqueue(object : retrofit2.Callback <RemoveNicknameResponse>{
            override fun onResponse(call: Call<RemoveNicknameResponse>, response: Response<RemoveNicknameResponse>) {
                if(response.isSuccessful)
                {
                    val result: RemoveNicknameResponse? = response.body()
                    // Only a non-null body counts as success; an empty successful body does
                    // nothing.
                    if(result != null) {
                        ChAppManager.getOneById(true)
                        Toast.makeText(baseContext, "Dein Spitzname wurde gelöscht!", Toast.LENGTH_LONG).show()
                        finishAfterTransition()
                    }
                } else {
                    Toast.makeText(baseContext, "Fehler beim Speichern des Nickname!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<RemoveNicknameResponse>, t: Throwable) {
                Toast.makeText(baseContext, "Fehler beim Speichern des Nickname!", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun observeUser() {
        // Assigned before setText so the watcher triggered there already compares against this
        // user.
        this.user = ChAppManager.currentUser;

        if (user != null) {
            this.text_nickname.setText(this.user?.pseudonym, TextView.BufferType.EDITABLE)
            this.button_save_nickname.text = if(this.user?.anonymous == true) getString(R.string.remove_nickname) else getString(R.string.activate_nickname)
            // Example: anonymous false with pseudonym "Max" gives true, so saving unchanged text
            // sends "Max" again. anonymous true, or a missing or empty pseudonym, gives false, so
            // saving removes the nickname.
            this.anonymize = this.user?.anonymous != true && !this.user?.pseudonym.isNullOrEmpty()
        } else {
            // Without a current user there is nothing to edit, so the screen closes immediately.
            this.finish();
        }
    }
}
