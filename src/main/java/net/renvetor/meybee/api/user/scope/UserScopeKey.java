/*
 * Declares a typed scope key: its name, value type, default publishers, an operation lock and two
 * option flags. The static factories build UserScopeKeyImpl instances; the ones without a
 * loadAutomatic argument pass true, which records the key in UserScopeKeyImpl.CREATED_KEYS.
 */
package net.renvetor.meybee.api.user.scope;

import com.google.common.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.locks.Lock;

import net.renvetor.meybee.api.user.scope.publisher.Publisher;

import org.jetbrains.annotations.NotNull;

public interface UserScopeKey<V> {

    @SafeVarargs
    static <K> UserScopeKey<K> createKey(String key, Class<K> type, boolean loadAutomatic, Publisher<K>... defaultPublishers) {
        return new UserScopeKeyImpl<>(key, type, loadAutomatic, defaultPublishers);
    }

    @SafeVarargs
    static <K> UserScopeKey<K> createKey(String key, TypeToken<K> type, boolean loadAutomatic, Publisher<K>... defaultPublishers) {
        return new UserScopeKeyImpl<>(key, type, loadAutomatic, defaultPublishers);
    }

    @SafeVarargs
    static <K> UserScopeKey<K> createKey(String key, Class<K> type, Publisher<K>... defaultPublishers) {
        return new UserScopeKeyImpl<>(key, type, defaultPublishers);
    }

    @SafeVarargs
    static <K> UserScopeKey<K> createKey(String key, TypeToken<K> type, Publisher<K>... defaultPublishers) {
        return new UserScopeKeyImpl<>(key, type, defaultPublishers);
    }

    @SafeVarargs
    static <K> void addDefaultPublisher(UserScopeKey<K> key, Publisher<K>... defaultPublishers) {
        for (Publisher<K> defaultPublisher : defaultPublishers) key.addDefaultPublisher(defaultPublisher);
    }

    /**
     * Clears before adding, so the given publishers become the whole default list in the order
     * passed; passing none leaves it empty.
     */
    @SafeVarargs
    static <K> void setDefaultPublisher(UserScopeKey<K> key, Publisher<K>... defaultPublishers) {
        key.clearDefaultPublishers();
        UserScopeKey.addDefaultPublisher(key, defaultPublishers);
    }

    @NotNull String getKey();

    @NotNull TypeToken<V> getType();

    @NotNull List<@NotNull Publisher<V>> getDefaultPublishers();
    void addDefaultPublisher(@NotNull Publisher<V> publisher);
    void clearDefaultPublishers();

    /**
     * UserScopeImpl takes this lock around each read or swap of its value future, so every scope
     * using the key shares it.
     */
    @NotNull Lock getOperationLock();

    boolean isPublishToCacheOnDatabaseLoad();

    UserScopeKey<V> setPublishToCacheOnDatabaseLoad(boolean publishToCacheOnDatabaseLoad);

    boolean isOfflineCache();
    UserScopeKey<V> disableOfflineCache();

}
