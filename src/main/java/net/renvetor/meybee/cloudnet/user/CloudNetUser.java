/*
 * A user whose online state is read from CloudNet's player manager. isOnline answers synchronously
 * and wraps the result in an already completed future.
 */
package net.renvetor.meybee.cloudnet.user;

import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.ext.bridge.player.ICloudPlayer;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.user.executor.OnlineUserExecutor;
import net.renvetor.meybee.common.user.CommonUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CloudNetUser extends CommonUser {

    public CloudNetUser(UUID uniqueId) {
        super(uniqueId, true);
    }

    @Override
    @NotNull
    public CompletableFuture<Boolean> isOnline() {
        // Blocking lookup on the calling thread; the returned future is already done when the
        // caller receives it.
        ICloudPlayer player = CloudNetDriver.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class).getOnlinePlayer(getUniqueId());
        // A player known to the manager but with no connected service yet, for example still on
        // the proxy only, counts as offline here.
        return CompletableFuture.completedFuture(player != null && player.getConnectedService() != null);
    }

    @Override
    @NotNull
    public CompletableFuture<@Nullable OnlineUserExecutor> onlineUserExecutor() {
        return null;
    }
}
