// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the chat screen of one thread
// (extra "thread_id"): its messages, a text field and a send button.
package co.chatsdk.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.session.ChatSDK;

public class ChatActivity extends Activity {
    public static final String EXTRA_THREAD_ID = "thread_id";
    private Thread thread;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_THREAD_ID);
        thread = ChatSDK.thread().getThread(id != null ? id : "public");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(thread.name);
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        root.addView(title);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout row = new LinearLayout(this);
        EditText text = new EditText(this);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            String body = text.getText().toString().trim();
            if (body.isEmpty()) return;
            ChatSDK.thread().sendMessage(thread, body);
            text.setText("");
            showMessages();
        });
        row.addView(send);
        root.addView(row);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatSDK.config().activeChatId = thread.entityID;
        thread.markRead();
        ChatSDK.thread().updateUnreadCount();
        ChatSDK.events().post(new NetworkEvent(NetworkEvent.THREADS_UPDATED));
        showMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatSDK.config().activeChatId = null;
    }

    private void showMessages() {
        adapter.clear();
        for (Message message : thread.messages) adapter.add((message.senderName != null ? message.senderName + ": " : "") + message.text);
    }
}
