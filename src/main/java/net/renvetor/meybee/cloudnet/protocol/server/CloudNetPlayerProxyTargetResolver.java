/*
 * Finds the proxy-side service a player is connected through, for the PLAYER_PROXY target type.
 * findServerOfPlayer asks CloudNet's player manager for the online player and turns its
 * asynchronous task into a CompletableFuture. That future holds the server name of the service
 * recorded in the player's network connection info. hasArgs lets a provider lookup choose this
 * resolver only when it is given that one type.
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

public class CloudNetPlayerProxyTargetResolver implements PlayerTargetResolver, Provider {

    @Override
    public CompletableFuture<String> findServerOfPlayer(UUID uuid) {
        // Bridged by hand so callers get a CompletableFuture instead of CloudNet's own task type;
        // the future completes once, from whichever callback runs.
        CompletableFuture<String> future = new CompletableFuture<>();
        IPlayerManager playerManager = CloudNetDriver.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class);
        playerManager.getOnlinePlayerAsync(uuid)
                .onComplete(cloudPlayer -> {
                    // A null player means the uuid is not online, so callers see
                    // TargetNotFoundException rather than a null name.
                    if (cloudPlayer == null) {
                        future.completeExceptionally(new TargetNotFoundException());
                    } else {
                        future.complete(cloudPlayer.getNetworkConnectionInfo().getNetworkService().getServerName());
                    }
                })
                .onFailure(throwable -> future.completeExceptionally(throwable));
        return future;
    }

    @Override
    public boolean hasArgs(Object... args) {
        // Matches only a single PacketTarget.Type argument: hasArgs(PLAYER_PROXY) gives true,
        // while hasArgs(PLAYER_SERVER), hasArgs(null), hasArgs() or two arguments give false.
        if (args.length == 1 && args[0] instanceof PacketTarget.Type) {
            return args[0] == PacketTarget.Type.PLAYER_PROXY;
        }
        return false;
    }
}
