// Stand-in for the chat SDK (co.chatsdk), which no registry serves: a list of the public or private
// threads it holds, with unread counts; a tap opens the thread's chat screen.
package co.chatsdk.ui.threads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.session.ChatSDK;
import co.chatsdk.ui.main.BaseFragment;
import io.reactivex.disposables.Disposable;

public class ThreadsFragment extends BaseFragment {
    private static final String ARG_PUBLIC = "public";
    private ArrayAdapter<String> adapter;
    private List<Thread> threads;
    private Disposable events;

    public static ThreadsFragment newInstance(boolean isPublic) {
        ThreadsFragment fragment = new ThreadsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PUBLIC, isPublic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                ChatSDK.ui().startChatActivityForID(requireContext(), threads.get(position).entityID));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
        events = ChatSDK.events().sourceOnMain().filter(NetworkEvent.threadsUpdated()).subscribe(event -> reloadData());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (events != null) events.dispose();
    }

    @Override
    public void reloadData() {
        if (adapter == null) return;
        threads = ChatSDK.thread().getThreads(getArguments() == null || getArguments().getBoolean(ARG_PUBLIC));
        adapter.clear();
        for (Thread thread : threads) {
            int unread = thread.unreadCount();
            adapter.add(unread > 0 ? thread.name + " (" + unread + ")" : thread.name);
        }
    }
}
