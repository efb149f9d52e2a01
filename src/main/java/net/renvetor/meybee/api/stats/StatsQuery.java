/*
 * Describes a stats lookup: a category, a time window given as from and to, an optional TimedStat
 * preset, and flags for ranking and score. Builder collects settings over its defaults and build
 * passes them to the full constructor, which rejects onlyRanking without includeRanking. No
 * setters exist, so a query does not change after construction. buildKey, equals and hashCode give
 * a query an identity, but each covers a different set of fields.
 */
package net.renvetor.meybee.api.stats;

import com.google.common.base.Objects;

import org.jetbrains.annotations.Nullable;

public final class StatsQuery {
    private final String category;
    private final long from;
    private final long to;
    private final boolean includeRanking;
    private final boolean onlyRanking;
    private final boolean includeScore;
    private TimedStat timedStat;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Throws RuntimeException when onlyRanking is true but includeRanking is false. The Builder's
     * setters keep the pair consistent, so build cannot reach this throw.
     */
    public StatsQuery(String category, long from, long to, TimedStat timedStat, boolean includeRanking, boolean onlyRanking, boolean includeScore) {
        if (onlyRanking && !includeRanking) {
            throw new RuntimeException("Can't only use ranking but not include ranking");
        }

        this.category = category;
        this.from = from;
        this.to = to;
        this.includeRanking = includeRanking;
        this.onlyRanking = onlyRanking;
        this.includeScore = includeScore;
        this.timedStat = timedStat;
    }

    /**
     * Passes no preset, so getTimedStat returns null for queries made this way.
     */
    public StatsQuery(String category, long from, long to, boolean includeRanking, boolean onlyRanking, boolean includeScore) {
       this(category, from, to, null, includeRanking, onlyRanking, includeScore);
    }

    public String getCategory() {
        return category;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    /**
     * -1 is the unset marker from the Builder defaults; e.g. from(0) alone makes a query timed,
     * while the defaults -1 and -1 do not.
     */
    public boolean isTimed() {
        return from != -1 || to != -1;
    }

    public boolean isIncludeRanking() {
        return includeRanking;
    }

    public boolean isOnlyRanking() {
        return onlyRanking;
    }

    public boolean isIncludeScore() {
        return includeScore;
    }
    
    /**
     * Joins category, from, to, includeRanking and includeScore, leaving out onlyRanking and
     * timedStat; e.g. category "kills" with the other defaults gives "kills--1--1-false-false".
     */
    public String buildKey() {
        return category + "-" + from + "-" + to + "-" + includeRanking + "-" + includeScore;
    }

    public @Nullable TimedStat getTimedStat() {
        return timedStat;
    }

    public static class Builder {
        /**
         * Defaults: category "none", neither ranking nor score, and no time range, with -1 for
         * both bounds.
         */
        private String category = "none";
        private boolean includeRanking = false;
        private boolean onlyRanking = false;
        private boolean includeScore = false;
        private long from = -1;
        private long to = -1;
        private TimedStat timedStat = null;

        private Builder() {
        }

        public Builder includeRanking() {
            this.includeRanking = true;
            return this;
        }

        /**
         * Clears onlyRanking as well, so the flag pair stays valid for the constructor.
         */
        public Builder excludeRanking() {
            this.includeRanking = false;
            this.onlyRanking = false;
            return this;
        }

        /**
         * Sets includeRanking as well, so the constructor's check passes.
         */
        public Builder onlyRanking() {
            this.includeRanking = true;
            this.onlyRanking = true;
            return this;
        }

        public Builder includeScore() {
            this.includeScore = true;
            return this;
        }

        public Builder excludeScore() {
            this.includeScore = false;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        /**
         * Overwrites both bounds but leaves any timedStat chosen earlier in place.
         */
        public Builder timeRange(long from, long to) {
            this.from = from;
            this.to = to;
            return this;
        }

        public Builder from(long from) {
            this.from = from;
            return this;
        }

        public Builder to(long to) {
            this.to = to;
            return this;
        }

        /**
         * Derives the window from the preset. ALL_TIME, whose length is -1, starts at 0; every
         * other preset starts its length in milliseconds before local midnight today, and to is
         * open-ended at Long.MAX_VALUE. E.g. LAST_7_DAYS gives from = midnight minus 604800000 ms.
         * A null preset throws NullPointerException at getTime.
         */
        public Builder timeRange(TimedStat timedStat) {
            if (timedStat.getTime() == -1) {
                this.from = 0L;
            } else {
                this.from = TimedStat.getToday() - timedStat.getTime();
            }
            this.to = Long.MAX_VALUE;
            this.timedStat = timedStat;
            return this;
        }

        public StatsQuery build() {
            return new StatsQuery(this.category, this.from, this.to, this.timedStat, this.includeRanking, this.onlyRanking, this.includeScore);
        }

    }

    /**
     * Compares category, from, to and both ranking flags, ignoring includeScore and timedStat, so
     * queries that differ only in those fields are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatsQuery query = (StatsQuery) o;
        return getFrom() == query.getFrom() && getTo() == query.getTo() && isIncludeRanking() == query.isIncludeRanking() && isOnlyRanking() == query.isOnlyRanking() && Objects.equal(getCategory(), query.getCategory());
    }

    /**
     * Hashes the same fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getCategory(), getFrom(), getTo(), isIncludeRanking(), isOnlyRanking());
    }

}
