/*
 * Holds one user's value for one key as a future and moves it through publishers grouped by type.
 * Loading tries a type's publishers in order until one yields a value, skipping those that report
 * no result. Publishing calls them in order, one after another. Each time the stored future is
 * swapped under the key's operation lock, value listeners get the old loaded value once the new
 * future succeeds. Publish listeners, filed by type, are told of each publish as it starts.
 */
package net.renvetor.meybee.api.user.scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.exception.UserScopeNotLoadingException;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.api.user.scope.publisher.exception.NoResultException;
import net.renvetor.meybee.api.user.scope.publisher.exception.PrioritizedUserScopeLoaderException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserScopeImpl<V> implements UserScope<V> {
    private final User user;
    private final UserScopeKey<V> key;
    /**
     * Filled in the constructor with a list for every PublisherType, so get never returns null
     * here; the two listener maps below fill lazily, hence getOrDefault when reading them.
     */
    private final Map<PublisherType, List<Publisher<V>>> publishers;
    private final Map<PublisherType, List<Consumer<V>>> publisherListeners;
    private final Map<PublisherType, List<Consumer<CompletableFuture<Void>>>> publisherFutureListeners;
    private final Set<ValueListener<V>> valueListeners;
    private CompletableFuture<V> valueFuture;

    public UserScopeImpl(User user, UserScopeKey<V> key) {
        this.user = user;
        this.key = key;
        this.valueListeners = new HashSet<>();

        this.publishers = new HashMap<>();
        for (PublisherType value : PublisherType.values()) this.publishers.put(value, new ArrayList<>());

        this.publisherListeners = new HashMap<>();
        this.publisherFutureListeners = new HashMap<>();
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public CompletableFuture<V> loadFrom(@NotNull PublisherType type) {
        CompletableFuture<V> future = new CompletableFuture<>();

        Iterator<Publisher<V>> iterator = this.getPublishers(type).listIterator();

        // The chain starts before the future is stored, so a publisher that answers at once may
        // already have completed it; the listeners attached in setValueFuture_ still run, as
        // thenAccept on a done future fires immediately.
        this.loadNext(future, iterator);
        // A successful database load is also written to the cache publishers when the key asks for
        // it; that publish is not awaited.
        if(type == PublisherType.DATABASE && this.key.isPublishToCacheOnDatabaseLoad())
            future.thenAccept(v -> this.publish(PublisherType.CACHE, v));

        return this.setValueFuture_(future);
    }

    /**
     * The first success completes the parent, a NoResultException, bare or as cause, moves on to
     * the next publisher, and any other failure ends the chain. Example: cache publishers A and B,
     * A has no result, B returns 5, so the parent gets 5; if B also has no result, the list runs
     * out and the parent fails with PrioritizedUserScopeLoaderException, which UserScope.loadValue
     * answers by trying the database.
     */
    private void loadNext(CompletableFuture<V> parentFuture, Iterator<Publisher<V>> iterator) {
        if(!iterator.hasNext()) {
            parentFuture.completeExceptionally(new PrioritizedUserScopeLoaderException("No publisher left: " + this.key.getKey() + ", " + user.getUniqueId()));
            return;
        }

        Publisher<V> publisher = iterator.next();

        CompletableFuture<V> future = publisher.load(this);
        Futures.addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                parentFuture.complete(result);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                if(throwable instanceof NoResultException || throwable.getCause() instanceof NoResultException) UserScopeImpl.this.loadNext(parentFuture, iterator);
                else parentFuture.completeExceptionally(throwable);
            }
        });
    }

    @Override
    @NotNull
    public UserScopeKey<V> getKey() {
        return key;
    }

    /**
     * Only an old future that finished normally yields a previous value; a loading, failed or
     * missing one leaves it null. Listeners fire when the new future succeeds, not when it fails.
     */
    private CompletableFuture<V> setValueFuture_(CompletableFuture<V> future) {
        AtomicReference<V> previousValue = new AtomicReference<>();
        this.key.getOperationLock().lock();
        if(this.valueFuture != null && this.valueFuture.isDone() && !this.valueFuture.isCompletedExceptionally()) {
            try {
                previousValue.set(this.valueFuture.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        try {
            this.valueFuture = future;
        }
        finally {
            this.key.getOperationLock().unlock();
        }

        future.thenAccept(v -> {
            for (ValueListener<V> valueListener : this.valueListeners) {
                valueListener.consume(previousValue.get(), v);
            }
        });
        return future;
    }

    @Override
    @NotNull
    public CompletableFuture<V> getValue() {
        try {
            this.key.getOperationLock().lock();
            // The lock belongs to the key, so it is shared by every scope built with the same key
            // object.
            return Objects.requireNonNullElseGet(this.valueFuture, () -> Futures.failedFuture(new UserScopeNotLoadingException(this)));
        } finally {
            this.key.getOperationLock().unlock();
        }
    }

    @Override
    public void invalidateValue() {
        try {
            this.key.getOperationLock().lock();
            // Afterwards getValue hands out a failed UserScopeNotLoadingException future until a
            // new one is loaded or set; no listener is called.
            this.valueFuture = null;
        } finally {
            this.key.getOperationLock().unlock();
        }
    }

    @Override
    public void setValue(V value) {
        this.setValueFuture_(CompletableFuture.completedFuture(value));
    }

    @Override
    public void addValueListener(BiConsumer<V, V> valueListener) {
        // Every adapter is an instance of this one anonymous class with a null key, so by
        // ValueListenerKeyed.equals it matches any adapter added before, and addValueListener
        // swaps that one out.
        this.addValueListener(new ValueListenerKeyed<V>(null) {
            @Override
            public void consume(@Nullable V currentValue, @Nullable V newValue) {
                valueListener.accept(currentValue, newValue);
            }
        });
    }

    @Override
    public void removeValueListener(BiConsumer<V, V> valueListener) {
        throw new UnsupportedOperationException("deprecated");
    }

    @Override
    public void addValueListener(ValueListener<V> valueListener) {
        // Removing first lets an equal listener replace the stored one, since HashSet.add would
        // keep the existing element.
        if(this.valueListeners.contains(valueListener)) this.removeValueListener(valueListener);
        this.valueListeners.add(valueListener);
    }

    @Override
    public void removeValueListener(ValueListener<V> valueListener) {
        this.valueListeners.remove(valueListener);
    }

    @Override
    public void removeValueListener(@NotNull String key) {
        // Listeners with a null key are never removed here, since key.equals(null) is false.
        this.valueListeners.removeIf(v -> key.equals(v.getKey()));
    }

    @Override
    public void setValueFuture(CompletableFuture<V> valueFuture) {
        this.setValueFuture_(valueFuture);
    }

    @Override
    public UserScope<V> registerPublisher(@NotNull Publisher<V> publisher) {
        this.publishers.get(publisher.getType()).add(publisher);
        return this;
    }

    @Override
    public UserScope<V> registerPublisher(int index, @NotNull Publisher<V> publisher) {
        // Lower indices are loaded and published first; ArrayList.add throws
        // IndexOutOfBoundsException for an index past the list size.
        this.publishers.get(publisher.getType()).add(index, publisher);
        return this;
    }

    @Override
    @NotNull
    public CompletableFuture<Void> publish(@NotNull PublisherType type) {
        // With nothing loaded, the result fails with UserScopeNotLoadingException before any
        // publisher runs; a value still loading is waited for.
        return this.getValue()
                .thenCompose(value -> this.publish(type, value));
    }

    @Override
    @NotNull
    public CompletableFuture<Void> publish(@NotNull PublisherType type, V value) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        Iterator<Publisher<V>> iterator = this.getPublishers(type).listIterator();

        this.publishNext(value, future, iterator);

        // Listeners are called as the chain starts, with the still-running future, and only those
        // filed under this exact type.
        for (Consumer<V> listener : this.publisherListeners.getOrDefault(type, Collections.emptyList())) {
            listener.accept(value);
        }
        for (Consumer<CompletableFuture<Void>> listener : this.publisherFutureListeners.getOrDefault(type, Collections.emptyList())) {
            listener.accept(future);
        }

        return future;
    }

    @Override
    @NotNull
    public CompletableFuture<Void> publishIgnoreValue(@NotNull PublisherType type) {
        V value = null;
        // A value still loading is not waited for; it and a failed value both publish null.
        if(this.hasValueLoaded()) value = this.getValueSyncSilent();
        return this.publish(type, value);
    }

    /**
     * Goes on after a success or a NoResultException and stops at the first other failure. The
     * parent completes normally only when the last publisher succeeds; running out after a skip,
     * or having no publishers, fails it with PrioritizedUserScopeLoaderException. Example: A
     * succeeds, then B, the last, throws NoResultException, so the publish fails.
     */
    private void publishNext(V value, CompletableFuture<Void> parentFuture, Iterator<Publisher<V>> iterator) {
        if(!iterator.hasNext()) {
            parentFuture.completeExceptionally(new PrioritizedUserScopeLoaderException("No publisher left: " + this.key.getKey() + ", " + user.getUniqueId()));
            return;
        }

        Publisher<V> publisher = iterator.next();
        
        CompletableFuture<Void> future = publisher.publish(this, value);
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if(iterator.hasNext()) {
                    UserScopeImpl.this.publishNext(value, parentFuture, iterator);
                }
                else {
                    parentFuture.complete(result);
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                if(throwable instanceof NoResultException || throwable.getCause() instanceof NoResultException) UserScopeImpl.this.publishNext(value, parentFuture, iterator);
                else parentFuture.completeExceptionally(throwable);
            }
        });
    }

    @Override
    @NotNull
    public List<Publisher<V>> getPublishers(@NotNull PublisherType type) {
        // ALL builds a new list from every type's list, the ALL list included, in HashMap
        // iteration order; other types return the live list itself.
        if(type == PublisherType.ALL) return this.publishers.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        return this.publishers.get(type);
    }

    @Override
    public void addPublishListener(Consumer<V> listener, PublisherType... types) {
        // No types means every PublisherType, ALL included, so such a listener fires on each
        // publish whatever its type.
        if(types.length == 0) types = PublisherType.values();
        for (PublisherType type : types) {
            this.publisherListeners.computeIfAbsent(type, type1 -> new ArrayList<>()).add(listener);
        }
    }

    @Override
    public void removePublishListener(Consumer<V> listener) {
        for (PublisherType publisherType : this.publisherListeners.keySet()) {
            this.publisherListeners.get(publisherType).remove(listener);
        }
    }

    @Override
    public void addPublishFutureListener(Consumer<CompletableFuture<Void>> listener, PublisherType... types) {
        if(types.length == 0) types = PublisherType.values();
        for (PublisherType type : types) {
            this.publisherFutureListeners.computeIfAbsent(type, type1 -> new ArrayList<>()).add(listener);
        }

    }

    @Override
    public void removePublishFutureListener(Consumer<CompletableFuture<Void>> listener) {
        for (PublisherType publisherType : this.publisherFutureListeners.keySet()) {
            this.publisherFutureListeners.get(publisherType).remove(listener);
        }
    }

    @Override
    public void callListeners() {
        V newValue = null;
        // A loading value blocks the caller until done and throws RuntimeException if it then
        // fails; a missing or already failed value gives null.
        if(this.hasValueLoading() || this.hasValueLoaded()) {
            newValue = this.getValueSyncSilent();
        }

        for (ValueListener<V> valueListener : this.valueListeners) {
            // Both arguments are the same current value, so listeners see a refresh rather than a
            // change.
            valueListener.consume(newValue, newValue);
        }
    }

}
