package net.renvetor.meybee.api.user.limit;

import lombok.Getter;

/**
 * One use of a rate-limited key. A dirty entry is new and not yet in the database.
 */
public class RateLimitEntry {

    private final String key;
    @Getter
    private final long time;
    @Getter
    private final long duration;
    boolean dirty;

    public RateLimitEntry(String key, long time, long duration, boolean dirty) {
        this.key = key;
        this.time = time;
        this.duration = duration;
        this.dirty = dirty;
    }

    public RateLimitEntry(String key, long time, long duration) {
        this(key, time, duration, true);
    }
}
