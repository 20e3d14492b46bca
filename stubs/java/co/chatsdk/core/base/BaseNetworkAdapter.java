// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the network adapter that
// initialize creates (ChatSDK.a()), holding the push handler.
package co.chatsdk.core.base;

import co.chatsdk.core.push.AbstractPushHandler;

public class BaseNetworkAdapter {
    public AbstractPushHandler push;
}
