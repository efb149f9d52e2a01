/*
 * Resolver that never finds a player: every lookup returns a future already failed with
 * NoSuchElementException.
 */
package net.renvetor.meybee.api.protocol.atarget;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.future.Futures;

public class EmptyPlayerTargetResolver implements PlayerTargetResolver {
  @Override
  public CompletableFuture<String> findServerOfPlayer(UUID uuid) {
    return Futures.failedFuture(new NoSuchElementException());
  }
}
