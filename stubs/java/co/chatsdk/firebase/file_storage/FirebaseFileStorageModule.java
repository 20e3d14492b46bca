// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the file storage module;
// uploads are always stored locally by ChatSDK.upload().
package co.chatsdk.firebase.file_storage;

public class FirebaseFileStorageModule {
    public static boolean active;

    public static void activate() { active = true; }
}
