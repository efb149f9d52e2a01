/*
 * Identifies a stats scope by its query and weights its stats into a score. The key string is
 * built from the query and rebuilt when the query changes, and every scope made with this key
 * publishes through a StatsPublisher.
 */
package net.renvetor.meybee.common.stats;

import com.google.common.base.Objects;

import java.util.Map;

import net.renvetor.meybee.api.stats.Stats;
import net.renvetor.meybee.api.stats.StatsQuery;
import net.renvetor.meybee.api.stats.StatsUserScopeKey;
import net.renvetor.meybee.api.user.scope.UserScopeKeyImpl;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;

import org.jetbrains.annotations.NotNull;

public class StatsUserScopeKeyImpl extends UserScopeKeyImpl<Stats> implements StatsUserScopeKey {

    private StatsQuery query;
    private final Map<String, Integer> scoreWeighting;

    public StatsUserScopeKeyImpl(StatsQuery query, Map<String, Integer> scoreWeighting) {
        super(query.buildKey(), Stats.class, false, new Publisher[]{new StatsPublisher()});
        this.query = query;
        this.scoreWeighting = scoreWeighting;
    }

    @Override
    @NotNull
    public StatsQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(@NotNull StatsQuery query) {
        this.query = query;
        // The key string is rebuilt together with the query so both keep describing the same data.
        this.key = query.buildKey();
    }

    @Override
    public int calculateScore(Stats stats) {
        int score = 0;
        for (String statsKey : stats.getKeys()) {
            // Stats without a weight count as 0. Example: weights kills=10, local kills=3 and
            // deaths=2 give 3*10 + 2*0 = 30.
            score += stats.getLocalValue(statsKey) * scoreWeighting.getOrDefault(statsKey, 0);
        }
        return score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StatsUserScopeKeyImpl that = (StatsUserScopeKeyImpl) o;
        // Two keys are equal only if the base key fields and the query both match.
        return Objects.equal(getQuery(), that.getQuery());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getQuery());
    }
}
