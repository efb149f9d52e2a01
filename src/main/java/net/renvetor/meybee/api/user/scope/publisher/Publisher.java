/*
 * Contract for storing and fetching a user scope's value asynchronously, with helpers that signal
 * either that no value is stored or that a write has finished.
 */
package net.renvetor.meybee.api.user.scope.publisher;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.exception.NoResultException;

import org.jetbrains.annotations.NotNull;

public interface Publisher<V> {
  @NotNull CompletableFuture<Void> publish(UserScope<V> userScope, V value);

  /**
   * Waits for the scope's current value, then publishes it; if that value future fails, nothing is
   * published and the failure propagates.
   */
  default @NotNull CompletableFuture<Void> publish(@NotNull UserScope<V> userScope) {
    return userScope.getValue().thenCompose(value -> this.publish(userScope, value));
  }

  @NotNull CompletableFuture<V> load(@NotNull UserScope<V> userScope);

  @NotNull PublisherType getType();

  default <L> CompletableFuture<L> noResult() {
    return Futures.failedFuture(new NoResultException());
  }

  default RuntimeException noResultException() {
    return new NoResultException();
  }

  default CompletableFuture<Void> emptyResult() {
    return CompletableFuture.completedFuture(null);
  }
}
