// Stand-in for the chat SDK (co.chatsdk), which no registry serves: an event of the chat's data,
// with a filter for thread updates.
package co.chatsdk.core.events;

import io.reactivex.functions.Predicate;

public class NetworkEvent {
    public static final String THREADS_UPDATED = "threadsUpdated";
    public final String type;

    public NetworkEvent(String type) { this.type = type; }

    public static Predicate<NetworkEvent> threadsUpdated() { return event -> THREADS_UPDATED.equals(event.type); }
}
