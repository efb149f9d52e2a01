/*
 * Finds the server a player is currently on, for the PLAYER_SERVER target type. It follows the
 * same bridge from CloudNet's asynchronous player lookup to a CompletableFuture as the proxy
 * resolver. Here the name comes from the player's connected service rather than from the network
 * connection info. hasArgs makes provider lookup select this resolver only for PLAYER_SERVER.
 */
package net.renvetor.meybee.cloudnet.protocol.server;

import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.atarget.PlayerTargetResolver;
import net.renvetor.meybee.api.protocol.atarget.TargetNotFoundException;
import net.renvetor.meybee.api.provider.Provider;

public class CloudNetPlayerServerTargetResolver implements PlayerTargetResolver, Provider {

    @Override
    public CompletableFuture<String> findServerOfPlayer(UUID uuid) {
        CompletableFuture<String> future = new CompletableFuture<>();
        IPlayerManager playerManager = CloudNetDriver.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class);
        playerManager.getOnlinePlayerAsync(uuid)
                .onComplete(cloudPlayer -> {
                    if (cloudPlayer == null) {
                        // An offline or unknown uuid fails the future with
                        // TargetNotFoundException; lookup failures pass through below.
                        future.completeExceptionally(new TargetNotFoundException());
                    } else {
                        // The connected service is the one the player currently sits on, which can
                        // change as the player switches servers.
                        future.complete(cloudPlayer.getConnectedService().getServerName());
                    }
                })
                .onFailure(throwable -> future.completeExceptionally(throwable));
        return future;
    }

    @Override
    public boolean hasArgs(Object... args) {
        if (args.length == 1 && args[0] instanceof PacketTarget.Type) {
            // Exactly one argument of type PacketTarget.Type is accepted; hasArgs(PLAYER_SERVER)
            // is true, any other type, null or argument count is false.
            return args[0] == PacketTarget.Type.PLAYER_SERVER;
        }
        return false;
    }
}
