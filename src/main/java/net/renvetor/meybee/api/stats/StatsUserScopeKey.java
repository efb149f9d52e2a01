/*
 * User-scope key for Stats that holds a replaceable StatsQuery and computes an integer score from
 * Stats.
 */
package net.renvetor.meybee.api.stats;

import net.renvetor.meybee.api.user.scope.UserScopeKey;

import org.jetbrains.annotations.NotNull;

public interface StatsUserScopeKey extends UserScopeKey<Stats> {
    @NotNull StatsQuery getQuery();

    void setQuery(@NotNull StatsQuery query);

    int calculateScore(Stats stats);
}
