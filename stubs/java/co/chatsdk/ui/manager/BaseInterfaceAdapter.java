// Stand-in for the chat SDK (co.chatsdk), which no registry serves: its screens: the public and
// private thread lists (one instance each) and the chat screen of a thread.
package co.chatsdk.ui.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import co.chatsdk.ui.chat.ChatActivity;
import co.chatsdk.ui.threads.ThreadsFragment;

public class BaseInterfaceAdapter {
    private Fragment publicThreadsFragment;
    private Fragment privateThreadsFragment;

    public Fragment publicThreadsFragment() {
        if (publicThreadsFragment == null) publicThreadsFragment = ThreadsFragment.newInstance(true);
        return publicThreadsFragment;
    }

    public Fragment privateThreadsFragment() {
        if (privateThreadsFragment == null) privateThreadsFragment = ThreadsFragment.newInstance(false);
        return privateThreadsFragment;
    }

    public void startChatActivityForID(Context context, String threadEntityID) {
        Intent intent = new Intent(context, ChatActivity.class).putExtra(ChatActivity.EXTRA_THREAD_ID, threadEntityID);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
