// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the Firebase network adapter
// class passed to initialize; nothing is connected.
package co.chatsdk.firebase;

import co.chatsdk.core.base.BaseNetworkAdapter;

public class FirebaseNetworkAdapter extends BaseNetworkAdapter {
}
