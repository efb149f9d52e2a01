/*
 * Answers rate-limit checks from a map of key to timestamped entries, each expiring at time plus
 * duration in milliseconds. Every read through getEntries first drops expired entries across all
 * keys, so counts and the remaining-time search see only live entries.
 */
package net.renvetor.meybee.api.user.limit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RateLimiterImpl implements RateLimiter {

    private final Map<String, List<RateLimitEntry>> entries;

    public RateLimiterImpl(Map<String, List<RateLimitEntry>> entries) {
        this.entries = entries;
    }

    @Override
    public Set<String> getKeys() {
        // Returns the live key set without pruning, so a key can remain even when its entry list
        // is empty.
        return entries.keySet();
    }

    @Override
    public List<RateLimitEntry> getEntries(String key) {
        cleanupOldEntries();
        return entries.getOrDefault(key, Collections.emptyList());
    }

    @Override
    public boolean isLimited(String key, int maxLimits) {
        // For example, maxLimits 3 counts as limited once three unexpired entries exist for the
        // key.
        return getEntries(key).size() >= maxLimits;
    }

    @Override
    public void addLimit(String key, long duration) {
        entries.computeIfAbsent(key, k -> new ArrayList<>()).add(new RateLimitEntry(key, System.currentTimeMillis(), duration));
    }

    @Override
    public long getRemainingLimitTime(String key, int maxLimits) {
        // Throwing here guarantees at least maxLimits live entries, so the break position size -
        // maxLimits + 1 computed below is at least 1.
        if (!isLimited(key, maxLimits)) throw new IllegalStateException();

        // getEntries returns the stored list itself, so the sort below reorders the map's list in
        // place.
        List<RateLimitEntry> entries = getEntries(key);
        // Returns the expiry of the entry at index size - maxLimits in expiry order minus now, when
        // the key stops being limited. For example, maxLimits 1 with expiries 100, 200, 300 gives
        // 300 - now.
        entries.sort(Comparator.comparingLong(value -> value.getTime() + value.getDuration()));

        long time = 0;
        int count = 0;
        for (RateLimitEntry entry : entries) {
            time = entry.getTime() + entry.getDuration();
            if (++count == entries.size() - maxLimits + 1) break;
        }

        return time-System.currentTimeMillis();
    }

    private void cleanupOldEntries() {
        // Removes items only from the lists and never keys from the map, so a caller that iterates
        // getKeys while calling getEntries, as RateLimitPublisher does, is not disturbed. An entry
        // expiring exactly now still counts as live.
        entries.values().forEach(list -> list.removeIf(entry -> System.currentTimeMillis() > entry.getTime() + entry.getDuration()));
    }

}
