/*
 * Stores a key's name, value type and default publishers, plus two option flags with chainable
 * setters and one reentrant lock. The Class constructors wrap the type in a TypeToken, and
 * constructors without loadAutomatic delegate with true. Equality and hashing use the name string
 * alone.
 */
package net.renvetor.meybee.api.user.scope;

import com.google.common.base.Objects;
import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.renvetor.meybee.api.user.scope.publisher.Publisher;

import org.jetbrains.annotations.NotNull;

public class UserScopeKeyImpl<K> implements UserScopeKey<K> {

    /**
     * Static and shared by the whole process: each key built with loadAutomatic true is appended
     * at construction, equal keys included, since add does no duplicate check.
     */
    public static final List<UserScopeKey<?>> CREATED_KEYS = new ArrayList<>();

    protected String key;
    private final TypeToken<K> type;
    private final List<Publisher<K>> defaultPublishers;
    /**
     * Reentrant, so a thread that already holds it can lock it again without blocking.
     */
    private final Lock operationLock = new ReentrantLock();
    private boolean publishToCacheOnDatabaseLoad = false;
    private boolean offlineCache = true;

    @SafeVarargs
    public UserScopeKeyImpl(String key, Class<K> type, boolean loadAutomatic, Publisher<K>... defaultPublishers) {
        this.key = key;
        this.type = TypeToken.of(type);
        // Copied into an ArrayList, because the fixed-size list from Arrays.asList would reject
        // add and clear.
        this.defaultPublishers = new ArrayList<>(Arrays.asList(defaultPublishers));
        if(loadAutomatic) CREATED_KEYS.add(this);
    }

    @SafeVarargs
    public UserScopeKeyImpl(String key, Class<K> type, Publisher<K>... defaultPublishers) {
        this(key, type, true, defaultPublishers);
    }
    
    @SafeVarargs
    public UserScopeKeyImpl(String key, TypeToken<K> type, boolean loadAutomatic, Publisher<K>... defaultPublishers) {
        this.key = key;
        this.type = type;
        this.defaultPublishers = new ArrayList<>(Arrays.asList(defaultPublishers));
        if(loadAutomatic) CREATED_KEYS.add(this);
    }

    @SafeVarargs
    public UserScopeKeyImpl(String key, TypeToken<K> type, Publisher<K>... defaultPublishers) {
        this(key, type, true, defaultPublishers);
    }
    
    @NotNull
    @Override
    public String getKey() {
        return key;
    }
    
    @NotNull
    @Override
    public TypeToken<K> getType() {
        return type;
    }

    @NotNull
    @Override
    public List<@NotNull Publisher<K>> getDefaultPublishers() {
        // A read-only view, not a copy, so later add or clear calls show through it.
        return Collections.unmodifiableList(defaultPublishers);
    }

    @Override
    public void addDefaultPublisher(@NotNull Publisher<K> publisher) {
        defaultPublishers.add(publisher);
    }

    @Override
    public void clearDefaultPublishers() {
        defaultPublishers.clear();
    }

    @Override
    public @NotNull Lock getOperationLock() {
        return operationLock;
    }

    @Override
    public boolean isPublishToCacheOnDatabaseLoad() {
        return publishToCacheOnDatabaseLoad;
    }

    @Override
    public UserScopeKey<K> setPublishToCacheOnDatabaseLoad(boolean publishToCacheOnDatabaseLoad) {
        this.publishToCacheOnDatabaseLoad = publishToCacheOnDatabaseLoad;
        return this;
    }

    @Override
    public boolean isOfflineCache() {
        return offlineCache;
    }

    @Override
    public UserScopeKey<K> disableOfflineCache() {
        this.offlineCache = false;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserScopeKeyImpl<?> that = (UserScopeKeyImpl<?>) o;
        // The type is ignored: two keys with the same name but different value types are equal.
        return Objects.equal(getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }
}
