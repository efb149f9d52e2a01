package net.renvetor.meybee.api.user.scope;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.api.user.scope.publisher.exception.NoResultException;
import net.renvetor.meybee.api.user.scope.publisher.exception.PrioritizedUserScopeLoaderException;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one user's value for one key as a future, loaded from and published to ordered lists of
 * publishers per PublisherType.
 */
public interface UserScope<V> {

    User getUser();

    /**
     * Loads data from a specific publisher. Use with care.
     * @param type The type of the publisher.
     * @return A future which is completed once the data has been loaded.
     */
    CompletableFuture<V> loadFrom(@NotNull PublisherType type);

    @NotNull
    UserScopeKey<V> getKey();

    @NotNull
    CompletableFuture<V> getValue();

    /**
     * Starts a load only when no successful value exists; a missing or failed value triggers
     * loadFrom. It then returns getValue(), so the caller gets whatever future is now installed.
     */
    default CompletableFuture<V> loadValue(@NotNull PublisherType type) {
        if(!this.hasValueLoaded()) this.loadFrom(type);
        return this.getValue();
    }

    default CompletableFuture<V> loadDatabaseValue() {
        return this.loadValue(PublisherType.DATABASE);
    }

    default CompletableFuture<V> loadCacheValue() {
        return this.loadValue(PublisherType.CACHE);
    }

    /**
     * If a load is in flight, it is joined instead of starting another. Otherwise the cache is
     * tried first, and the database only on NoResultException or
     * PrioritizedUserScopeLoaderException. If a value is already loaded, loadCacheValue returns it
     * without reloading.
     */
    default CompletableFuture<V> loadValue() {
        if(this.hasValueLoading()) return this.getValue();
        CompletableFuture<V> future = new CompletableFuture<>();
        Futures.addCallback(this.loadCacheValue(), new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                future.complete(result);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                // Any other failure from the cache is passed on without trying the database.
                if(throwable instanceof NoResultException || throwable instanceof PrioritizedUserScopeLoaderException) {
                    Futures.addCallback(UserScope.this.loadDatabaseValue(), new FutureCallback<V>() {
                        @Override
                        public void onSuccess(V result) {
                            future.complete(result);
                        }

                        @Override
                        public void onFailure(@NotNull Throwable throwable) {
                            future.completeExceptionally(throwable);
                        }
                    });
                }
                else {
                    future.completeExceptionally(throwable);
                }
            }
        });
        return future;
    }

    void invalidateValue();

    void setValue(V value);

    /**
     * Will be replaced with {@link UserScope#addValueListener(ValueListener)}
     */
    @Deprecated(forRemoval = true, since = "1.6.0")
    void addValueListener(BiConsumer<V, V> valueListener);

    /**
     * Not supported. Will be removed
     */
    @Deprecated(forRemoval = true, since = "1.6.0")
    void removeValueListener(BiConsumer<V, V> valueListener);

    void addValueListener(ValueListener<V> valueListener);

    void removeValueListener(ValueListener<V> valueListener);

    /**
     *
     * @param key The key of the ValueListener that should be removed
     */
    void removeValueListener(@NotNull String key);

    void setValueFuture(CompletableFuture<V> future);

    /**
     * The value is set first so that publish(type) reads this value from getValue().
     */
    default CompletableFuture<Void> setValueAndPublish(V value, PublisherType type) {
        this.setValue(value);
        return this.publish(type);
    }

    /**
     * An absent value counts as not loaded, because getValue then returns an already failed
     * future.
     */
    default boolean hasValueLoaded() {
        CompletableFuture<V> future = this.getValue();
        return future.isDone() && !future.isCompletedExceptionally();
    }

    /**
     * True only while a future is in flight; absent, failed and completed values are all done.
     */
    default boolean hasValueLoading() {
        CompletableFuture<V> future = this.getValue();
        return !future.isDone() && !future.isCompletedExceptionally();
    }

    default V getValueSync() throws ExecutionException, InterruptedException {
        return this.getValue().get();
    }

    /**
     * Checked exceptions are wrapped in a RuntimeException naming the key. This blocks if a load
     * is still running.
     */
    default V getValueSyncSilent() {
        try {
            return this.getValue().get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Couldn't get value sync silent for " + this.getKey().getKey(), e);
        }
    }

    /**
     * Same as above, but a timeout also ends up as a RuntimeException.
     */
    default V getValueSyncSilent(long timeout, @NotNull TimeUnit unit) {
        try {
            return this.getValue().get(timeout, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException("Couldn't get value sync silent for " + this.getKey().getKey(), e);
        }
    }

    default V getValueSync(long timeout, @NotNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return this.getValue().get(timeout, unit);
    }

    UserScope<V> registerPublisher(@NotNull Publisher<V> publisher);

    /**
     * The index is the position within the publisher's own type list, and that order sets the
     * order of loading and publishing.
     */
    UserScope<V> registerPublisher(int index, @NotNull Publisher<V> publisher);

    /**
     * Publishes data to all publishers.
     *
     * @return A future which is completed once the data has been published.
     */
    @NotNull
    default CompletableFuture<Void> publishAll() {
        return this.publish(PublisherType.ALL);
    }

    /**
     * Publishes data to all publishers with a specific object.
     *
     * @return A future which is completed once the data has been published.
     */
    @NotNull
    default CompletableFuture<Void> publishAll(V value) {
        return this.publish(PublisherType.ALL, value);
    }

    /**
     * Publishes the current value to all publishers of the scope with the given PublisherType.
     *
     * @param type The type of the publisher.
     * @return A future which is completed once the data has been published.
     */
    @NotNull
    CompletableFuture<Void> publish(@NotNull PublisherType type);

    /**
     * Publishes data from a given Object to all publishers of the scope with the given PublisherType.
     *
     * @param type        The type of the publisher.
     * @param value The object from which data should be published.
     * @return A future which is completed once the data has been published.
     */
    @NotNull
    CompletableFuture<Void> publish(@NotNull PublisherType type, V value);

    /**
     * Publishes the current value, or null if none is loaded, to all publishers of the scope with the given PublisherType.
     *
     * @param type The type of the publisher.
     * @return A future which is completed once the data has been published.
     */
    @NotNull
    CompletableFuture<Void> publishIgnoreValue(@NotNull PublisherType type);

    @NotNull
    List<Publisher<V>> getPublishers(@NotNull PublisherType type);

    /**
     * Passing no types registers the listener for every PublisherType, ALL included.
     */
    void addPublishListener(Consumer<V> consumer, PublisherType... types);

    void removePublishListener(Consumer<V> consumer);

    void addPublishFutureListener(Consumer<CompletableFuture<Void>> consumer, PublisherType... types);

    void removePublishFutureListener(Consumer<CompletableFuture<Void>> consumer);

    /**
     * Calls all value listeners.
     */
    void callListeners();
}
