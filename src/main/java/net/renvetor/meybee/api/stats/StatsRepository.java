/*
 * Storage contract for stats. It builds user-scope keys from queries, reads ranking pages, and
 * resets, restores and lists a user's category resets asynchronously through CompletableFuture.
 */
package net.renvetor.meybee.api.stats;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.user.User;

import org.jetbrains.annotations.NotNull;

public interface StatsRepository {
    @NotNull StatsUserScopeKey createUserScopeKey(@NotNull StatsQuery query, Map<String, Integer> values);

    /**
     * Passes an empty immutable map as the initial values.
     */
    default @NotNull StatsUserScopeKey createUserScopeKey(@NotNull StatsQuery query) {
        return createUserScopeKey(query, Collections.emptyMap());
    }

    @NotNull List<Stats> queryRanking(String category, int start, int count, long from, long to);

    CompletableFuture<Boolean> resetStats(User user, String category);
    CompletableFuture<RestoreResult> restoreStats(int id);
    CompletableFuture<List<StatsReset>> getStatsResets(User user);

    /**
     * Outcomes that restoreStats reports for a reset id.
     */
    enum RestoreResult {
        ERROR,
        ID_NOT_FOUND,
        ALREADY_RESTORED,
        SUCCESS
    }
}
