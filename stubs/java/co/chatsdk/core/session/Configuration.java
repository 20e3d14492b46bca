// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the settings given at
// initialize (recorded only) and the id of the chat screen now open.
package co.chatsdk.core.session;

public class Configuration {
    public String firebaseRootPath;
    public String pushNotificationSound;
    public boolean clientPushEnabled;
    public int logoDrawableResourceID;
    public int publicChatRoomLifetimeMinutes;
    public boolean locationMessagesEnabled;
    public boolean publicChatAutoSubscriptionEnabled;
    /** Entity id of the thread whose chat screen is in front, or null. */
    public String activeChatId;

    public static class Builder {
        private final Configuration config = new Configuration();

        public Builder firebaseRootPath(String path) { config.firebaseRootPath = path; return this; }

        public Builder pushNotificationSound(String sound) { config.pushNotificationSound = sound; return this; }

        public Builder clientPushEnabled(boolean enabled) { config.clientPushEnabled = enabled; return this; }

        public Builder logoDrawableResourceID(int id) { config.logoDrawableResourceID = id; return this; }

        public Builder publicChatRoomLifetimeMinutes(int minutes) { config.publicChatRoomLifetimeMinutes = minutes; return this; }

        public Builder locationMessagesEnabled(boolean enabled) { config.locationMessagesEnabled = enabled; return this; }

        public Builder publicChatAutoSubscriptionEnabled(boolean enabled) { config.publicChatAutoSubscriptionEnabled = enabled; return this; }

        public Configuration build() { return config; }
    }
}
