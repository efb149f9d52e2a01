// Stand-in for the CloudNet v3 bridge's connection info: a player and the proxy it came through.
package de.dytanic.cloudnet.ext.bridge.player;

import java.util.UUID;

public class NetworkConnectionInfo {

    private final UUID uniqueId;
    private final String name;
    private final NetworkServiceInfo networkService;

    public NetworkConnectionInfo(UUID uniqueId, String name, NetworkServiceInfo networkService) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.networkService = networkService;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }

    public NetworkServiceInfo getNetworkService() {
        return this.networkService;
    }
}
