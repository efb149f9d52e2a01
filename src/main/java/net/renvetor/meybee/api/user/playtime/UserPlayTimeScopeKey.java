/*
 * Names a user's play-time scope for one type, optionally limited to a time_key range, and pairs
 * it with a tracker scope. The public constructor builds a normal key with a
 * UserPlayTimePublisher. It also builds a tracker key with a "-tracker" suffix, no publisher, and
 * a parentKey pointing back. The tracker holds the live session, which getTotalTime and the
 * publisher add to the stored total.
 */
package net.renvetor.meybee.api.user.playtime;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.UserScopeKeyImpl;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;

import org.jetbrains.annotations.NotNull;

public class UserPlayTimeScopeKey extends UserScopeKeyImpl<PlayTime> {

    protected final String type;
    protected UserPlayTimeScopeKey trackerKey;
    protected UserPlayTimeScopeKey parentKey;

    protected long minTime;
    protected long maxTime;

    public UserPlayTimeScopeKey(String type) {
        this(type, null, false);
    }

    private UserPlayTimeScopeKey(String type, UserPlayTimeScopeKey parentKey, boolean tracker) {
        super("playtime-" + type + (tracker ? "-tracker" : ""), PlayTime.class, false, createPublisher(tracker));
        this.type = type;
        this.parentKey = parentKey;

        // Only non-tracker keys create a tracker, so a null trackerKey marks a tracker and the
        // pairing stops at one level.
        if (!tracker) trackerKey = new UserPlayTimeScopeKey(type, this, true);
    }

    protected void setTime(long minTime, long maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
        // Rebuilds the scope name so that keys with different bounds differ: type x with 100 and
        // 200 becomes playtime-x-100-200. The paired tracker's name is left unchanged.
        this.key = "playtime-" + type + (trackerKey == null ? "-tracker" : "") + "-" + minTime + "-" + maxTime;
    }

    public UserPlayTimeScopeKey getTrackerKey() {
        return trackerKey;
    }

    public UserPlayTimeScopeKey getParentKey() {
        return parentKey;
    }

    private static Publisher<PlayTime>[] createPublisher(boolean tracker) {
        if (tracker) return new Publisher[0];
        return new Publisher[] {new UserPlayTimePublisher()};
    }

    public CompletableFuture<Long> getTotalTime(User user) {
        // A holder is needed because the value is set conditionally, yet it is read inside the
        // lambda below.
        AtomicLong addition = new AtomicLong();

        UserScope<PlayTime> scope = user.getUserScope(this);
        if (trackerKey != null) {
            UserScope<PlayTime> trackerScope = user.getUserScope(trackerKey);
            // The tracker's temporary time, including any open interval, is read now rather than
            // when the load completes. For example, a stored total of 3600000 plus 60000 tracked
            // gives 3660000.
            if (trackerScope.hasValueLoaded()) addition.set(trackerScope.getValueSyncSilent().getTempTime());
        }

        return scope.loadValue().thenApply(playTime -> {
            long time = playTime.getTotalTime();
            return time + addition.get();
        });
    }

    @NotNull
    public String getPlayTimeType() {
        return type;
    }
}
