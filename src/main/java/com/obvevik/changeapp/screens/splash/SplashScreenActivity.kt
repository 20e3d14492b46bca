package com.obvevik.changeapp.screens.splash

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.data.v2.Status
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.public_.PublicActivity
import com.obvevik.changeapp.screens.splash.data.SplashViewModel
import com.obvevik.changeapp.screens.splash.data.UpdateResponse

/**
 * Launcher. Keeps an incoming chapp:// link for MainActivity, checks the app version, then opens
 * the tutorial, the access code screen or the login, whichever is due.
 */
class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MainActivity.processDeeplink reads the link once the user is logged in.
        intent?.data?.let { ChApp.DEEPLINKDATA = it }

        val vm = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        vm.getUpdate().observe(this, Observer {
            when (it?.status) {
                // A newer version is announced by newestVersion == false.
                Status.SUCCESS -> it.data?.takeIf { u -> !u.newestVersion }?.let { u -> showUpdate(u) } ?: next()
                // Without an answer the app starts as usual.
                Status.ERROR -> next()
                else -> {}
            }
        })

        if (savedInstanceState == null) {
            // "1.9.1" or "1.9.1-R" gives (1, 9, 1); missing parts count as 0.
            val version = (packageManager.getPackageInfo(packageName, 0).versionName ?: "")
                    .split('.', '-').map { it.toIntOrNull() ?: 0 }
            vm.getInfo(version.getOrElse(0) { 0 }, version.getOrElse(1) { 0 }, version.getOrElse(2) { 0 })
        }
    }

    private fun showUpdate(update: UpdateResponse) {
        finish()
        startActivity(Intent(this, UpdateActivity::class.java).putExtra("UPDATE", update))
    }

    private fun next() {
        val target = when {
            !PrefsHelper.getTutorialProgress(this) -> TutorialActivity::class.java
            !PrefsHelper.isBranded(this) -> PublicActivity::class.java
            else -> LoginActivity::class.java
        }
        // The action (e.g. "REMINDER") and the extras (e.g. the launch parameter) travel on, so
        // MainActivity can read them after the login.
        val next = Intent(this, target).setAction(intent?.action)
        intent?.extras?.let { next.putExtras(it) }
        finish()
        startActivity(next)
    }
}
