/*
 * Holds one player's play time in milliseconds: a total loaded from storage plus time gathered by
 * tracking since the last publish. A nonzero startTime marks an open tracking interval, and
 * stopping folds that interval's elapsed time into currentAddition. UserPlayTimePublisher reads
 * currentAddition and resets it to 0 after writing.
 */
package net.renvetor.meybee.api.user.playtime;

public class PlayTime {

    public static UserPlayTimeScopeKey createScopeKey(String type) {
        return new UserPlayTimeScopeKey(type);
    }

    public static UserPlayTimeScopeKey createScopeKey(String type, long minTime, long maxTime) {
        UserPlayTimeScopeKey scopeKey = new UserPlayTimeScopeKey(type);
        scopeKey.setTime(minTime, maxTime);
        return scopeKey;
    }

    private final long totalTime;
    protected long currentAddition;

    private long startTime;

    public PlayTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void startTracking() {
        // Stopping first folds any open interval into currentAddition, so calling this while
        // already tracking moves the elapsed time over without losing it.
        stopTracking();
        startTime = System.currentTimeMillis();
    }

    public void stopTracking() {
        if (isTracking()) {
            long diff = System.currentTimeMillis() - startTime;
            currentAddition+=diff;
            startTime = 0;
        }
    }

    public boolean isTracking() {
        return startTime != 0;
    }

    /**
     * Counts only closed intervals; time in an open interval shows up here only after
     * stopTracking.
     */
    public long getTotalTime() {
        return totalTime + currentAddition;
    }

    /**
     * Includes the open interval but not totalTime. For example, currentAddition 500 with tracking
     * started 3000 ms ago gives 3500.
     */
    public long getTempTime() {
        if (isTracking()) {
            return currentAddition + (System.currentTimeMillis() - startTime);
        }
        return currentAddition;
    }

}
