// Stand-in for the chat SDK (co.chatsdk), which no registry serves: entry point over an in-memory
// chat: one public thread to begin with, private threads made when first opened, messages sent
// from the chat screen, unread counts and thread-update events; a login subscribes the push handler
// to the user's channel. a() is null until initialize.
package co.chatsdk.core.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import co.chatsdk.core.base.BaseNetworkAdapter;
import co.chatsdk.core.dao.Message;
import co.chatsdk.core.dao.Thread;
import co.chatsdk.core.dao.User;
import co.chatsdk.core.events.NetworkEvent;
import co.chatsdk.core.types.AccountDetails;
import co.chatsdk.core.types.FileUploadResult;
import co.chatsdk.ui.manager.BaseInterfaceAdapter;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

public final class ChatSDK {
    private static Context context;
    private static Configuration config = new Configuration.Builder().build();
    private static BaseNetworkAdapter networkAdapter;
    private static BaseInterfaceAdapter interfaceAdapter = new BaseInterfaceAdapter();
    private static final User user = new User();
    private static final Auth auth = new Auth();
    private static final Upload upload = new Upload();
    private static final Core core = new Core();
    private static final Threads threads = new Threads();
    private static final Events events = new Events();

    private ChatSDK() {}

    public static void initialize(Context context, Configuration config, Class<? extends BaseNetworkAdapter> networkAdapterClass,
            Class<? extends BaseInterfaceAdapter> interfaceAdapterClass) throws Exception {
        ChatSDK.context = context.getApplicationContext();
        ChatSDK.config = config;
        networkAdapter = networkAdapterClass.getDeclaredConstructor().newInstance();
        if (interfaceAdapter.getClass() != interfaceAdapterClass) {
            interfaceAdapter = interfaceAdapterClass.getDeclaredConstructor().newInstance();
        }
    }

    public static BaseNetworkAdapter a() { return networkAdapter; }

    public static Configuration config() { return config; }

    public static Auth auth() { return auth; }

    public static User currentUser() { return user; }

    public static Upload upload() { return upload; }

    public static Core core() { return core; }

    public static Threads thread() { return threads; }

    public static Events events() { return events; }

    public static BaseInterfaceAdapter ui() { return interfaceAdapter; }

    public static class Auth {
        private boolean authenticated;

        public boolean isAuthenticatedThisSession() { return authenticated; }

        /** Accepts any JWT; as the SDK does after a login, subscribes the push handler to the user's channel (the token's subject). */
        public Completable authenticate(AccountDetails details) {
            if (details.token == null || details.token.isEmpty()) return Completable.error(new IllegalArgumentException("No token"));
            return Completable.fromAction(() -> {
                String channel = new JSONObject(new String(Base64.decode(details.token.split("\\.")[1], Base64.URL_SAFE))).getString("sub");
                authenticated = true;
                if (networkAdapter != null && networkAdapter.push != null) networkAdapter.push.subscribeToPushChannel(channel);
            });
        }
    }

    public static class Upload {
        /** Stores the image as a JPEG in the cache directory; its URL is a file URI. */
        public Observable<FileUploadResult> uploadImage(Bitmap bitmap) {
            return Observable.fromCallable(() -> {
                if (context == null) throw new IllegalStateException("ChatSDK is not initialized");
                File file = new File(context.getCacheDir(), "chat_upload_" + System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                FileUploadResult result = new FileUploadResult();
                result.url = Uri.fromFile(file).toString();
                return result;
            });
        }
    }

    public static class Core {
        /** Publishes the current user; it lives in memory, so this completes at once. */
        public Completable pushUser() { return Completable.complete(); }
    }

    public static class Threads {
        private final List<Thread> threads = new ArrayList<>();
        private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>();

        Threads() { threads.add(new Thread("public", "Group chat", true)); }

        public LiveData<Integer> getUnreadCount() { return unreadCount; }

        /** Posts the number of unread messages over all threads. */
        public synchronized void updateUnreadCount() {
            int count = 0;
            for (Thread thread : threads) count += thread.unreadCount();
            unreadCount.postValue(count);
        }

        public synchronized List<Thread> getThreads(boolean isPublic) {
            List<Thread> list = new ArrayList<>();
            for (Thread thread : threads) if (thread.isPublic == isPublic) list.add(thread);
            return list;
        }

        /** The thread with this entity id; an unknown id opens a new private thread. */
        public synchronized Thread getThread(String entityID) {
            for (Thread thread : threads) if (thread.entityID.equals(entityID)) return thread;
            Thread thread = new Thread(entityID, entityID, false);
            threads.add(thread);
            return thread;
        }

        /** Adds a message from the current user and hands it to the push handler. */
        public void sendMessage(Thread thread, String text) {
            Message message = new Message(thread.entityID, user.getName(), text, true);
            synchronized (this) {
                thread.messages.add(message);
            }
            events.post(new NetworkEvent(NetworkEvent.THREADS_UPDATED));
            if (networkAdapter != null && networkAdapter.push != null) {
                networkAdapter.push.sendPushNotification(networkAdapter.push.pushDataForMessage(message));
            }
        }
    }

    public static class Events {
        private final PublishSubject<NetworkEvent> source = PublishSubject.create();

        public Observable<NetworkEvent> sourceOnMain() { return source.observeOn(AndroidSchedulers.mainThread()); }

        public void post(NetworkEvent event) { source.onNext(event); }
    }
}
