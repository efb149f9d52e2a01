// Stand-in for the CloudNet v3 bridge event fired when a proxy reports a player.
package de.dytanic.cloudnet.ext.bridge.event;

import de.dytanic.cloudnet.ext.bridge.player.NetworkConnectionInfo;

public class BridgeProxyPlayerDisconnectEvent {

    private final NetworkConnectionInfo networkConnectionInfo;

    public BridgeProxyPlayerDisconnectEvent(NetworkConnectionInfo networkConnectionInfo) {
        this.networkConnectionInfo = networkConnectionInfo;
    }

    public NetworkConnectionInfo getNetworkConnectionInfo() {
        return this.networkConnectionInfo;
    }
}
