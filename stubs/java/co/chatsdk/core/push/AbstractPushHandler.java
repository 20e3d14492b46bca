// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the app's push hooks; the chat
// screen hands each sent message to sendPushNotification(pushDataForMessage(message)).
package co.chatsdk.core.push;

import java.util.HashMap;

import co.chatsdk.core.dao.Message;

public abstract class AbstractPushHandler {
    public abstract void subscribeToPushChannel(String channel);

    public abstract void unsubscribeToPushChannel(String channel);

    public abstract void sendPushNotification(HashMap<String, Object> data);

    /** The push data of a message: threadId, senderName, body and userIds (recipient id to name; none known here). */
    public HashMap<String, Object> pushDataForMessage(Message message) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("threadId", message.threadId);
        data.put("senderName", message.senderName);
        data.put("body", message.text);
        data.put("userIds", new HashMap<String, String>());
        return data;
    }
}
