// Stand-in for the CloudNet v3 bridge's service info.
package de.dytanic.cloudnet.ext.bridge.player;

import java.util.UUID;

/**
 * Holds a service's UUID and server name.
 */
public class NetworkServiceInfo {

    private final UUID uniqueId;
    private final String serverName;

    public NetworkServiceInfo(UUID uniqueId, String serverName) {
        this.uniqueId = uniqueId;
        this.serverName = serverName;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getServerName() {
        return this.serverName;
    }
}
