// Stand-in for the chat SDK (co.chatsdk), which no registry serves: one chat message, kept in memory.
package co.chatsdk.core.dao;

public class Message {
    public final String threadId;
    public final String senderName;
    public final String text;
    public final long date = System.currentTimeMillis();
    public final boolean mine;
    public boolean read;

    public Message(String threadId, String senderName, String text, boolean mine) {
        this.threadId = threadId;
        this.senderName = senderName;
        this.text = text;
        this.mine = mine;
        this.read = mine;
    }
}
