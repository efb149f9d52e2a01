/*
 * Writes a user's pending stat changes for one stats scope into two per-category tables and reads
 * stats back from them. publish_ snapshots the local deltas and the weighted score, then hands
 * them to publishStats for the user's id and, when a nick is loaded, for the nick's id.
 * publishStats adds to today's rows and inserts any rows that do not exist yet. Afterwards
 * publish_ adds the same deltas to the user's other loaded scopes of that category. load_ sums the
 * rows in the query's time window and can add "rank" and "score" entries.
 */
package net.renvetor.meybee.common.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renvetor.meybee.api.stats.Stats;
import net.renvetor.meybee.api.stats.StatsQuery;
import net.renvetor.meybee.api.stats.StatsUserScopeKey;
import net.renvetor.meybee.api.stats.TimedStat;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class StatsPublisher extends DatabasePublisher<Stats> {


    public StatsPublisher() {
        super("stats");
    }

    @Override
    public void publish_(Connection connection, UserScope<Stats> userScope, Stats value) throws SQLException {
        StatsUserScopeKey key = (StatsUserScopeKey) userScope.getKey();


        // The deltas are copied and the score is computed before value.onPublish() runs, so the
        // writes below use the values as they stood before that call.
        Map<String, Integer> localValues = new HashMap<>(value.getLocalValues());

        int score = key.calculateScore(value);

        value.onPublish();

        publishStats(connection, userScope.getUser().getUniqueId(), key, value, localValues, score);

        User user = userScope.getUser();
        UserScope<Nick> nickScope = user.getUserScope(User.NICK_KEY);
        if(nickScope.hasValueLoaded()) {
            Nick nick = nickScope.getValueSyncSilent();
            if(nick != null) {
                // The nick's id gets the same stat deltas but a score of 0, so publishStats skips
                // the scores table for it.
                publishStats(connection, nick.getUniqueId(), key, value, localValues, 0);
            }
        }

        // Adds the same deltas to the user's other loaded stats scopes of the same category, such as
        // other time ranges, so their values match without a reload. The scope being published is
        // skipped because the database already holds its deltas.
        for (UserScope otherScope : userScope.getUser().getAllUserScopes()) {
                if(otherScope.getKey() instanceof StatsUserScopeKey statsScopeKey) {
                    if(otherScope.hasValueLoaded() && !statsScopeKey.equals(userScope.getKey())
                            && statsScopeKey.getQuery().getCategory().equals(key.getQuery().getCategory())) {
                        Stats stats = (Stats) otherScope.getValueSyncSilent();
                        for (String statKey : localValues.keySet()) {
                            // Each stat in the snapshot is added to the other scope's value, e.g.
                            // kills=3 raises that scope's kills by 3.
                            stats.increaseValue(statKey, localValues.get(statKey));
                        }
                    }
                }
        }
    }

    /**
     * Tries an UPDATE for each stat first and INSERTs only the ones that matched no row. The score
     * is handled the same way, as a single row per player and day.
     */
    private void publishStats(Connection connection, UUID player, StatsUserScopeKey key, Stats value, Map<String, Integer> localValues, int score) throws SQLException {
        StatsQuery query = key.getQuery();

        // All publishes on the same day share one time key, so a day's deltas pile up in one row
        // per player and stat.
        long time = TimedStat.getToday();

        // Table names come from the query category, e.g. category "pvp" uses "pvp_data" and
        // "pvp_scores".
        String dataTable = query.getCategory() + "_data";

        String scoresTable = query.getCategory() + "_scores";

        try (PreparedStatement updateData = connection.prepareStatement("UPDATE " + dataTable + " SET stat_value=stat_value+? WHERE player=? AND time_key=? AND stat_key=?;");
            PreparedStatement insertData = connection.prepareStatement("INSERT INTO " + dataTable + " VALUES (?, ?, ?, ?);");

             PreparedStatement updateScore = connection.prepareStatement("UPDATE " + scoresTable + " SET score=score+? WHERE player=? AND time_key=?;");
            PreparedStatement insertScore = connection.prepareStatement("INSERT INTO " + scoresTable + " VALUES (?, ?, ?);")) {
            // The list fixes an order, so index i of the batch result maps back to entries.get(i)
            // below.
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(localValues.entrySet());
            for (Map.Entry<String, Integer> entry : entries) {
                updateData.setInt(1, entry.getValue());
                updateData.setString(2, player.toString());
                updateData.setLong(3, time);
                updateData.setString(4, entry.getKey());
                updateData.addBatch();
            }

            int[] batch = updateData.executeBatch();

            boolean isOneNotPresent = false;
            for (int i = 0; i < batch.length; i++) {
                // A count of 0 means no row matched. Example: with kills=3 and deaths=1 and only a
                // kills row for today, batch is [1, 0], so deaths is inserted with value 1.
                if (batch[i] == 0) {
                    isOneNotPresent = true;
                    Map.Entry<String, Integer> entry = entries.get(i);
                    if (entry != null) {
                        insertData.setString(1, player.toString());
                        insertData.setLong(2, time);
                        insertData.setString(3, entry.getKey());
                        insertData.setInt(4, entry.getValue());
                        insertData.addBatch();
                    }
                }
            }
            // The insert batch runs only if at least one row was queued.
            if (isOneNotPresent) {
                insertData.executeBatch();
            }

            // Scores of zero or below are never written, so a weighted total that comes out
            // negative leaves the scores table unchanged.
            if(score > 0) {
                updateScore.setInt(1, score);
                updateScore.setString(2, player.toString());
                updateScore.setLong(3, time);
                if(updateScore.executeUpdate() == 0) {
                    insertScore.setString(1, player.toString());
                    insertScore.setLong(2, time);
                    insertScore.setInt(3, score);
                    insertScore.executeUpdate();
                }
            }
        }

    }

    @Override
    public Stats load_(Connection connection, UserScope<Stats> userScope) throws SQLException {
        StatsUserScopeKey key = (StatsUserScopeKey) userScope.getKey();

        StatsQuery query = key.getQuery();

        // The trailing space lets the time clauses be appended directly.
        String sql = "SELECT stat_key, stat_value FROM " + query.getCategory() + "_data WHERE player=? ";
        String scoreSql = "SELECT SUM(score) AS score FROM " + query.getCategory() + "_scores WHERE player=? ";

        // A bound of -1 means that side is open. With from=100 and to=200 the query ends in
        // "time_key>100 AND time_key<200".
        if(query.getFrom() != -1) {
            sql += "AND time_key>" + query.getFrom() + " " + (query.getTo() != -1 ? "AND " : "");
            scoreSql += "AND time_key>" + query.getFrom() + " " + (query.getTo() != -1 ? "AND " : "");
        }

        if(query.getTo() != -1) {
            // With no lower bound, the upper bound needs its own AND.
            if(query.getFrom() == -1) {
                sql += "AND ";
                scoreSql += "AND ";
            }
            sql += "time_key<" + query.getTo() + " ";
            scoreSql += "time_key<" + query.getTo() + " ";
        }

        try(PreparedStatement select = connection.prepareStatement(sql);
            PreparedStatement selectScore = connection.prepareStatement(scoreSql);
            PreparedStatement selectRank = connection.prepareStatement("CALL getRank(?, ?, ?, ?);")) {
            select.setString(1, userScope.getUser().getUniqueId().toString());

            ResultSet resultSet = select.executeQuery();

            Map<String, Integer> values = new HashMap<>();

            while(resultSet.next()) {
                String statKey = resultSet.getString("stat_key");
                int statValue = resultSet.getInt("stat_value");

                // Rows from different days share a stat key, so their values are summed into one
                // total.
                values.put(statKey, values.getOrDefault(statKey, 0) + statValue);
            }

            if(query.isIncludeRanking()) {
                // The stored procedure receives the raw bounds, including -1 for an open side.
                selectRank.setString(1, query.getCategory());
                selectRank.setString(2, userScope.getUser().getUniqueId().toString());
                selectRank.setLong(3, query.getFrom());
                selectRank.setLong(4, query.getTo());
                resultSet = selectRank.executeQuery();
                if(resultSet.next()) {
                    int rank = resultSet.getInt("pRank");
                    values.put("rank", rank);
                } else {
                    // With no result row, rank 0 is stored.
                    values.put("rank", 0);
                }
            }

            if(query.isIncludeScore()) {
                selectScore.setString(1, userScope.getUser().getUniqueId().toString());
                resultSet = selectScore.executeQuery();
                if(resultSet.next()) {
                    // JDBC getInt turns a SQL NULL sum into 0, so a player with no matching rows
                    // gets 0 here. -1 is stored only when no row comes back.
                    values.put("score", resultSet.getInt("score"));
                } else {
                    values.put("score", -1);
                }
            }

            return new Stats(values);
        }
    }



}
