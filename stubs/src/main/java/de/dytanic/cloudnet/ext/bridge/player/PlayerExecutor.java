// Stand-in for the CloudNet v3 bridge's player executor: moves one player to another service.
package de.dytanic.cloudnet.ext.bridge.player;

import java.util.UUID;

public class PlayerExecutor {

    private final IPlayerManager playerManager;
    private final UUID uniqueId;

    PlayerExecutor(IPlayerManager playerManager, UUID uniqueId) {
        this.playerManager = playerManager;
        this.uniqueId = uniqueId;
    }

    public void connect(String serviceName) {
        this.playerManager.connect(this.uniqueId, serviceName);
    }
}
