/*
 * Tests the stats repository against a real database for the category "statstest". The start
 * method creates that category's data and score tables and records every offline message in
 * MESSAGES. It then builds one shared key with ranking, score and a weight of 10 for kills, and
 * plays BEST with 3 kills and SECOND with 1. The ranking test depends on exactly these two
 * players. The other tests use fresh random players and delete their own rows, so the ranking
 * stays at two entries.
 */
package net.renvetor.meybee.common.stats;

import static net.renvetor.meybee.common.TestPlatform.get;
import static net.renvetor.meybee.common.TestPlatform.sql;
import static net.renvetor.meybee.common.TestPlatform.sqlString;
import static net.renvetor.meybee.common.TestPlatform.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.stats.Stats;
import net.renvetor.meybee.api.stats.StatsQuery;
import net.renvetor.meybee.api.stats.StatsRepository;
import net.renvetor.meybee.api.stats.StatsReset;
import net.renvetor.meybee.api.stats.StatsUserScopeKey;
import net.renvetor.meybee.api.user.message.OfflineMessenger;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.common.TestPlatform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatsTest {

    /**
     * Players created once in start and shared by all tests; their rows live until cleanUp drops
     * the tables.
     */
    private static final UUID BEST = UUID.randomUUID();
    private static final UUID SECOND = UUID.randomUUID();
    /**
     * Filled by the OfflineMessenger registered in start; the restore test compares the whole
     * list, so any other message sent during this class would make it fail.
     */
    private static final List<String> MESSAGES = new ArrayList<>();

    private static StatsRepository repository;
    private static StatsUserScopeKey key;

    @BeforeAll
    static void start() throws Exception {
        TestPlatform.start();
        sql("CREATE TABLE IF NOT EXISTS statstest_data (player VARCHAR(36) NOT NULL, time_key BIGINT NOT NULL,"
                        + " stat_key VARCHAR(64) NOT NULL, stat_value INT NOT NULL, PRIMARY KEY (player, time_key, stat_key))",
                "CREATE TABLE IF NOT EXISTS statstest_scores (player VARCHAR(36) NOT NULL, time_key BIGINT NOT NULL,"
                        + " score INT NOT NULL, PRIMARY KEY (player, time_key))");
        Meybee.getInstance().registerProvider(OfflineMessenger.class, (player, type, args) -> MESSAGES.add(player + " " + type + " " + String.join(",", args)));
        repository = Meybee.getInstance().getProvider(StatsRepository.class);
        // With the weight 10 for kills, the score follows kills, as the asserts show: BEST's 3
        // kills give a score of 30.
        key = repository.createUserScopeKey(StatsQuery.newBuilder().category("statstest").includeRanking().includeScore().build(), Map.of("kills", 10));
        play(BEST, 3);
        play(SECOND, 1);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Dropping the two category tables removes every player's stats at once, but the shared
        // reset tables remain and need per-player deletes.
        sql("DROP TABLE statstest_data", "DROP TABLE statstest_scores",
                "DELETE FROM resetted_data WHERE player='" + BEST + "'", "DELETE FROM resetted_scores WHERE player='" + BEST + "'",
                "DELETE FROM stat_resets WHERE player='" + BEST + "'");
    }

    /**
     * Adds the given kills and always exactly one death, then writes the change to the database;
     * calling it twice for one player adds two deaths.
     */
    private static void play(UUID player, int kills) throws Exception {
        UserScope<Stats> scope = user(player).getUserScope(key);
        Stats stats = get(scope.loadValue());
        stats.increase("kills", kills);
        stats.increment("deaths");
        get(scope.publish(PublisherType.DATABASE));
    }

    /**
     * Invalidating first makes loadValue read the stored state again instead of returning the
     * object that play just changed.
     */
    private static Stats reload(UUID player) throws Exception {
        UserScope<Stats> scope = user(player).getUserScope(key);
        scope.invalidateValue();
        return get(scope.loadValue());
    }

    @Test
    void statsAndScoresAreRanked() throws Exception {
        // SECOND had 1 kill and 1 death from start, and this adds one of each, giving 2 kills, 2
        // deaths and a score of 2 × 10 = 20. That is below BEST's 30, so SECOND ranks second.
        play(SECOND, 1);
        Stats second = reload(SECOND);
        assertEquals(2, second.getValue("kills"));
        assertEquals(2, second.getValue("deaths"));
        assertEquals(20, second.getValue("score"));
        assertEquals(2, second.getRanking());

        // Positions 1 to 10 cover both players in score order, while 2 to 2 yields only the second
        // place. With the current time as fourth argument no row qualifies, whereas -1 imposes no
        // such limit.
        List<Stats> ranking = repository.queryRanking("statstest", 1, 10, -1, -1);
        assertEquals(List.of(BEST, SECOND), ranking.stream().map(Stats::getOwner).toList());
        assertEquals(30, ranking.get(0).getValue("score"));
        assertEquals(List.of(SECOND), repository.queryRanking("statstest", 2, 2, -1, -1).stream().map(Stats::getOwner).toList());
        assertTrue(repository.queryRanking("statstest", 1, 10, System.currentTimeMillis(), -1).isEmpty());
    }

    @Test
    void publishedDeltasStayInTheirCategory() throws Exception {
        UUID player = UUID.randomUUID();
        // A value set into another category's scope must stay untouched when statstest deltas are
        // published for the same player.
        Stats other = new Stats(new HashMap<>());
        user(player).getUserScope(repository.createUserScopeKey(StatsQuery.newBuilder().category("othertest").build(), Map.of())).setValue(other);
        play(player, 4);
        // Removing this player's rows keeps the ranking test's expectation of exactly BEST and
        // SECOND true whatever order the tests run in.
        sql("DELETE FROM statstest_data WHERE player='" + player + "'", "DELETE FROM statstest_scores WHERE player='" + player + "'");
        assertEquals(0, other.getValue("kills"));
    }

    @Test
    void resetStatsCanBeRestoredOnce() throws Exception {
        UUID player = UUID.randomUUID();
        play(player, 4);
        // A reset removes the player's data rows, so a reload shows 0 kills. It also records
        // exactly one reset entry, whose id is used for the restores below.
        assertTrue(get(repository.resetStats(user(player), "statstest")));
        assertEquals("0", sqlString("SELECT COUNT(*) FROM statstest_data WHERE player='" + player + "'"));
        assertEquals(0, reload(player).getValue("kills"));

        List<StatsReset> resets = get(repository.getStatsResets(user(player)));
        assertEquals(1, resets.size());
        int id = resets.get(0).id();
        // The first restore brings back the 4 kills and sends one "stats-restored" message. A
        // second restore of the same id reports ALREADY_RESTORED, and the unknown id -1 reports
        // ID_NOT_FOUND.
        assertEquals(StatsRepository.RestoreResult.SUCCESS, get(repository.restoreStats(id)));
        assertEquals(4, reload(player).getValue("kills"));
        assertEquals(List.of(player + " stats-restored statstest"), MESSAGES);
        assertEquals(StatsRepository.RestoreResult.ALREADY_RESTORED, get(repository.restoreStats(id)));
        assertEquals(StatsRepository.RestoreResult.ID_NOT_FOUND, get(repository.restoreStats(-1)));
        sql("DELETE FROM statstest_data WHERE player='" + player + "'", "DELETE FROM statstest_scores WHERE player='" + player + "'",
                "DELETE FROM stat_resets WHERE player='" + player + "'", "DELETE FROM resetted_data WHERE player='" + player + "'",
                "DELETE FROM resetted_scores WHERE player='" + player + "'");
    }
}
