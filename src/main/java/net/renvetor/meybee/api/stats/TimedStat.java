/*
 * Presets for stats time windows, each holding its length in milliseconds, with -1 for ALL_TIME.
 * getToday returns local midnight, and StatsQuery.Builder subtracts a preset's length from it to
 * get the window start.
 */
package net.renvetor.meybee.api.stats;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public enum TimedStat {
    ALL_TIME,
    LAST_30_DAYS(30, TimeUnit.DAYS),
    LAST_14_DAYS(14, TimeUnit.DAYS),
    LAST_7_DAYS(7, TimeUnit.DAYS),
    LAST_3_DAYS(3, TimeUnit.DAYS),
    LAST_DAY(1, TimeUnit.DAYS);

    private final long time;

    TimedStat(long time, TimeUnit unit) {
        // Converts the length to milliseconds; e.g. 30 days becomes 2592000000.
        this.time = unit.toMillis(time);
    }

    TimedStat() {
        this.time = -1;
    }

    public long getTime() {
        return time;
    }

    @Deprecated(since = "1.5.0", forRemoval = true)
    public static long getNow() {
        return getToday();
    }

    /**
     * Calendar.getInstance uses the JVM's default time zone, so midnight here is local midnight;
     * hour through millisecond are zeroed.
     */
    public static long getToday() {
        final Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

}
