// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the encryption module; messages
// stay in memory, so nothing is encrypted.
package co.chatsdk.encryption;

public class EncryptionModule {
    public static boolean active;

    public static void activate() { active = true; }
}
