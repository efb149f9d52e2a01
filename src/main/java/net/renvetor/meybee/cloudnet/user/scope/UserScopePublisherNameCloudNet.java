/*
 * Loads a user's name from CloudNet's player manager for a user scope, turning CloudNet's
 * callback-based task into a CompletableFuture; publishing does nothing. load looks up the offline
 * player by the user's unique id and completes the returned future from one of three listener
 * callbacks, so callers only ever deal with the future.
 */
package net.renvetor.meybee.cloudnet.user.scope;

import de.dytanic.cloudnet.common.concurrent.ITask;
import de.dytanic.cloudnet.common.concurrent.ITaskListener;
import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.ext.bridge.player.ICloudOfflinePlayer;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;

import org.jetbrains.annotations.NotNull;

public class UserScopePublisherNameCloudNet implements Publisher<String> {
    @Override
    public @NotNull CompletableFuture<Void> publish(UserScope<String> userScope, String value) {
        // Names are read-only here: the value is ignored and noResult() is returned.
        return noResult();
    }

    @Override
    public @NotNull CompletableFuture<String> load(@NotNull UserScope<String> userScope) {
        CompletableFuture<String> future = new CompletableFuture<>();

        IPlayerManager playerManager = CloudNetDriver.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class);
        playerManager.getOfflinePlayerAsync(userScope.getUser().getUniqueId()).addListener(new ITaskListener<>() {
            @Override
            public void onComplete(ITask<ICloudOfflinePlayer> task, ICloudOfflinePlayer offlinePlayer) {
                // A missing player record and a record without a name both end the future with
                // noResultException(), so callers cannot tell the two apart.
                if(offlinePlayer == null || offlinePlayer.getName() == null) {
                    future.completeExceptionally(noResultException());
                }
                else {
                    future.complete(offlinePlayer.getName());
                }
            }

            @Override
            public void onCancelled(ITask<ICloudOfflinePlayer> task) {
                // Cancellation carries no throwable, so a new RuntimeException is created to fail
                // the future.
                future.completeExceptionally(new RuntimeException("Task cancelled"));
            }

            @Override
            public void onFailure(ITask<ICloudOfflinePlayer> task, Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    @Override
    public @NotNull PublisherType getType() {
        return PublisherType.DATABASE;
    }
}
