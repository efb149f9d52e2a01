/*
 * Holds integer counters per key in two layers: values, the base map, and localValues, pending
 * changes that increase, decrease, increment and decrement touch. getValue sums both layers, so a
 * pending change is visible at once. onPublish folds the pending amounts into the base and empties
 * the pending map. The owner UUID is optional and set separately.
 */
package net.renvetor.meybee.api.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Stats {
    private UUID owner;
    private final Map<String, Integer> values;
    private final Map<String, Integer> localValues;

    /**
     * Stores the given map itself, not a copy, so increaseValue and onPublish write into the
     * caller's map.
     */
    public Stats(@NotNull Map<String, Integer> values) {
        this.values = values;
        this.localValues = new HashMap<>();
    }

    public Stats() {
        this(new HashMap<>());
    }


    /**
     * A missing key counts as 0 in each layer; e.g. base {kills=5} and pending {kills=2} give 7.
     */
    public int getValue(@NotNull String key) {
        return this.values.getOrDefault(key, 0) + getLocalValue(key);
    }

    public int getLocalValue(@NotNull String key) {
        return this.localValues.getOrDefault(key, 0);
    }

    public void increment(@NotNull String key) {
        increase(key, 1);
    }

    public void increase(@NotNull String key, int amount) {
        this.localValues.put(key, this.localValues.getOrDefault(key, 0) + amount);
    }

    /**
     * Unlike increase, changes the base layer directly and bypasses the pending map.
     */
    public void increaseValue(@NotNull String key, int amount) {
        this.values.put(key, this.values.getOrDefault(key, 0) + amount);
    }

    public void decrement(@NotNull String key) {
        decrease(key, 1);
    }

    public void decrease(@NotNull String key, int amount) {
        increase(key, -amount);
    }

    public @NotNull Map<String, Integer> getLocalValues() {
        return Collections.unmodifiableMap(this.localValues);
    }

    /**
     * Adds each pending amount to the base; e.g. base 5 plus pending -2 leaves 3. Clearing
     * afterwards stops a second call from adding the same amounts again.
     */
    public void onPublish() {
        for (Map.Entry<String, Integer> entry : this.localValues.entrySet()) {
            this.values.put(entry.getKey(), this.values.getOrDefault(entry.getKey(), 0) + entry.getValue());
        }
        this.localValues.clear();
    }

    public @NotNull Map<String, Integer> getValues() {
        return Collections.unmodifiableMap(this.values);
    }

    /**
     * Builds a new set on each call, so a key present in both layers appears once.
     */
    public @NotNull Collection<String> getKeys() {
        Set<String> result = new HashSet<>();
        result.addAll(this.values.keySet());
        result.addAll(this.localValues.keySet());
        return result;
    }

    /**
     * Looks only at the base layer, so a "rank" that exists only in localValues is not seen.
     */
    public boolean hasRanking() {
        return this.values.containsKey("rank");
    }

    /**
     * Throws when the base map lacks "rank", so callers check hasRanking first.
     */
    public int getRanking() throws RuntimeException {
        if (!hasRanking()) {
            throw new RuntimeException("Ranking not present");
        }
        return this.values.get("rank");
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }
}
