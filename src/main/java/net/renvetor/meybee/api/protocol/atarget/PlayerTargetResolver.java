/*
 * Asynchronously finds the server a player is on, given the player's UUID.
 */
package net.renvetor.meybee.api.protocol.atarget;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerTargetResolver {
  CompletableFuture<String> findServerOfPlayer(UUID uuid);
}
