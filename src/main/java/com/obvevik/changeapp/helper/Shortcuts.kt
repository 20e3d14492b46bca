package com.obvevik.changeapp.helper

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.splash.SplashScreenActivity

/**
 * Launcher shortcuts (API 25+) to the messages and the group chat, with the unread counts in their
 * labels. They start the app through the splash screen with the launch parameter that MainActivity
 * reads to pick the tab.
 */
fun updateShortcuts() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
    val context = ChApp.instance
    context.getSystemService(ShortcutManager::class.java)?.setDynamicShortcuts(listOf(
        shortcut(context, "messages", R.string.navigation_bottom_messaging, ChApp.UNREAD_COUNTER_MESSAGES,
            R.string.key_launch_param_chat, R.drawable.icon_nachrichten),
        shortcut(context, "groupchat", R.string.navigation_bottom_publicchat, ChApp.UNREAD_COUNTER_GROUPCHAT,
            R.string.key_launch_param_group, R.drawable.ic_groupchat)
    ))
}

@RequiresApi(Build.VERSION_CODES.N_MR1)
private fun shortcut(context: Context, id: String, label: Int, unread: Int, launchParam: Int, icon: Int): ShortcutInfo {
    // e.g. "Nachrichten (2)"; no count when nothing is unread.
    val title = context.getString(label) + if (unread > 0) " ($unread)" else ""
    val intent = Intent(context, SplashScreenActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .putExtra(context.getString(R.string.key_launch_param), context.getString(launchParam))
    return ShortcutInfo.Builder(context, id)
        .setShortLabel(title)
        .setIcon(Icon.createWithResource(context, icon))
        .setIntent(intent)
        .build()
}
