package net.renvetor.meybee.api.user.limit;

import java.util.List;
import java.util.Set;

import net.renvetor.meybee.api.user.scope.UserScopeKey;

/**
 * Per-user limits keyed by string. A key is limited while it has at least maxLimits unexpired
 * entries.
 */
public interface RateLimiter {

    UserScopeKey<RateLimiter> SCOPE_KEY = UserScopeKey.createKey("rate-limiter", RateLimiter.class).disableOfflineCache();

    Set<String> getKeys();

    List<RateLimitEntry> getEntries(String key);

    boolean isLimited(String key, int maxLimits);

    /**
     * The limit starts now and lasts duration milliseconds.
     */
    void addLimit(String key, long duration);

    /**
     * Gets the remaining limit time. This will always, at least the one with the lowest time be higher than the limit count
     * For limit 2
     *
     * simple     complex
     *  Y          Y
     *  Y          Y
     *  N          N (this time is return)
     *  N          N
     *
     * Note: This function throws if you dont check if it is limited first.
     * @return The remaining limit time in millis you should check if its actually limited first
     */
    long getRemainingLimitTime(String key, int maxLimits);

}
