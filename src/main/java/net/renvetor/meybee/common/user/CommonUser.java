/*
 * Holds one user's scopes in a concurrent map keyed by each scope key's string. Scopes are created
 * eagerly from UserScopeKeyImpl.CREATED_KEYS when requested, otherwise on first access through
 * getUserScope. registerUserScope attaches the key's default publishers. log forwards to whatever
 * LogPublisher the repository set. Two users are equal when their unique ids are equal.
 */
package net.renvetor.meybee.common.user;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.UserScopeImpl;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.UserScopeKeyImpl;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.common.user.log.LogPublisher;

import org.jetbrains.annotations.NotNull;

public abstract class CommonUser implements User {

    private final UUID uniqueId;
    /**
     * Keyed by the key's string, so two key objects with the same string share one slot.
     */
    private final Map<String, UserScope> userScopes;

    private LogPublisher logPublisher;

    protected CommonUser(UUID uniqueId, boolean autoCreateScopes) {
        this.uniqueId = uniqueId;
        this.userScopes = new ConcurrentHashMap<>();
        if(autoCreateScopes) {
            // Every key in CREATED_KEYS gets a fresh scope right away.
            for (UserScopeKey<?> createdKey : UserScopeKeyImpl.CREATED_KEYS) {
                registerUserScope(createdKey);
            }
        }
    }

    @Override
    @NotNull
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public synchronized <V> UserScope<V> getUserScope(@NotNull UserScopeKey<V> key) {
        // Creates the scope on first access, once even for concurrent callers. The String overload
        // below never creates one and returns null when it is missing.
        if(!hasUserScope(key)) registerUserScope(key);
        return userScopes.get(key.getKey());
    }

    @Override
    public <V> UserScope<V> getUserScope(@NotNull String keyName) {
        return this.userScopes.get(keyName);
    }

    @Override
    public Collection<UserScope> getAllUserScopes() {
        // Returns the map's live values view, so scopes added or removed later show up in it.
        return this.userScopes.values();
    }

    @Override
    public boolean hasUserScope(@NotNull UserScopeKey key) {
        return userScopes.containsKey(key.getKey());
    }

    @Override
    public boolean hasUserScope(@NotNull String keyName) {
        return userScopes.containsKey(keyName);
    }

    @Override
    public void addUserScope(@NotNull UserScope userScope) {
        // Replaces any scope already stored under the same key string.
        this.userScopes.put(userScope.getKey().getKey(), userScope);
    }

    @Override
    public void removeUserScope(@NotNull UserScopeKey key) {
        this.userScopes.remove(key.getKey());
    }

    @Override
    public void log(@NotNull String action, String context) {
        // Without a publisher the entry is dropped without any error.
        if(logPublisher != null) {
            logPublisher.publish(this, action, context);
        }
    }

    public void setLogPublisher(LogPublisher logPublisher) {
        this.logPublisher = logPublisher;
    }

    @Override
    @NotNull
    public final <V> UserScope<V> registerUserScope(@NotNull UserScopeKey<V> key) {
        UserScope<V> userScope = new UserScopeImpl<>(this, key);
        for (Publisher<V> defaultPublisher : key.getDefaultPublishers()) {
            userScope.registerPublisher(defaultPublisher);
        }
        // Overwrites an existing scope for that key string, together with the scope's loaded value
        // and publishers.
        userScopes.put(key.getKey(), userScope);
        return userScope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommonUser that = (CommonUser) o;
        return Objects.equal(getUniqueId(), that.getUniqueId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUniqueId());
    }
}
