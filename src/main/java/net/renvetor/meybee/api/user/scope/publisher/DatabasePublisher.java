/*
 * Runs subclass-supplied SQL for loading and saving a user scope value on the database's executor.
 * Each call gets a fresh connection that is closed when the call returns. Subclasses implement
 * publish_ and load_, and this class wraps them in CompletableFutures and turns their exceptions
 * into failed futures.
 */
package net.renvetor.meybee.api.user.scope.publisher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.exception.NoResultException;

import org.jetbrains.annotations.NotNull;

public abstract class DatabasePublisher<V> implements Publisher<V> {
  protected final Database database;

  public DatabasePublisher(Database database) {
    this.database = database;
  }

  /**
   * Looks the database up by key through the global DatabaseProvider, so Meybee must be
   * initialized before this constructor runs.
   */
  public DatabasePublisher(String databaseKey) {
    this(Meybee.getInstance()
        .getProvider(DatabaseProvider.class)
        .getDatabase(databaseKey));
  }

  @Override
  public @NotNull CompletableFuture<Void> publish(UserScope<V> userScope, V value) {
    return CompletableFuture.runAsync(() -> {
      try (Connection connection = database.getConnection()) {
        publish_(connection, userScope, value);
      } catch (Exception exception) {
        // Checked SQLExceptions cannot leave the lambda, so every failure is wrapped and the
        // returned future then completes exceptionally.
        throw new RuntimeException("Error in database publisher", exception);
      }
    }, database.getExecutor());
  }

  public abstract void publish_(Connection connection,
                                UserScope<V> userScope, V value) throws SQLException;

  @Override
  public @NotNull CompletableFuture<V> load(@NotNull UserScope<V> userScope) {
    return CompletableFuture.supplyAsync(() -> {
      try (Connection connection = database.getConnection()) {
        return load_(connection, userScope);
      } catch (Exception exception) {
        // A NoResultException is rethrown as a fresh one instead of being wrapped, so callers can
        // still tell a missing row from a database error.
        if (exception instanceof NoResultException) throw noResultException();
        throw new RuntimeException("Error in database publisher", exception);
      }
    }, database.getExecutor());
  }

  public abstract V load_(Connection connection, UserScope<V> userScope) throws SQLException;

  @Override
  public @NotNull PublisherType getType() {
    return PublisherType.DATABASE;
  }
}
