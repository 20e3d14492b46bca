// Stand-in for the chat SDK (co.chatsdk), which no registry serves: a public or private chat thread
// with its messages, kept in memory.
package co.chatsdk.core.dao;

import java.util.ArrayList;
import java.util.List;

public class Thread {
    public final String entityID;
    public final String name;
    public final boolean isPublic;
    public final List<Message> messages = new ArrayList<>();

    public Thread(String entityID, String name, boolean isPublic) {
        this.entityID = entityID;
        this.name = name;
        this.isPublic = isPublic;
    }

    public int unreadCount() {
        int count = 0;
        for (Message message : messages) if (!message.read) count++;
        return count;
    }

    public void markRead() {
        for (Message message : messages) message.read = true;
    }
}
