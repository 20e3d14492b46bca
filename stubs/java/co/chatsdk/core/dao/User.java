// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the signed-in chat user, kept
// in memory.
package co.chatsdk.core.dao;

public class User {
    private String name;
    private String avatarURL;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAvatarURL() { return avatarURL; }

    public void setAvatarURL(String avatarURL) { this.avatarURL = avatarURL; }

    /** Saves the user; this in-memory user is always saved. */
    public void update() {}
}
