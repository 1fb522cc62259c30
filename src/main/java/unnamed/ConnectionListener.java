/*
 * Callbacks ProtocolConnection fires for messages, confirmation, failed connects and disconnects.
 */
package unnamed;

import base.module.Protocol;

public interface ConnectionListener {
    public void onMessage(Protocol protocol);
    public void onConfirmed();
    public void onConnectFailed();
    public void onDisconnected();
}
