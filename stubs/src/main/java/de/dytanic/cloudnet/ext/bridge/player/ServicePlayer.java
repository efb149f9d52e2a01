// Stand-in for the CloudNet v3 bridge's player on a service.
package de.dytanic.cloudnet.ext.bridge.player;

import java.util.UUID;

public class ServicePlayer {

    private final UUID uniqueId;
    private final String name;

    public ServicePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }
}
