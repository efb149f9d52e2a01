/*
 * Reads rankings and resets or restores a player's stats in the database named "stats".
 * queryRanking runs on the calling thread, while the other operations run on the database
 * executor. A reset archives the player's rows from the category's _data and _scores tables into
 * resetted_data and resetted_scores, tagged with a new stat_resets id, and then deletes the
 * originals. A restore copies the archived rows back by that id and stamps recover_timestamp so
 * the same id can't be restored twice.
 */
package net.renvetor.meybee.common.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.stats.Stats;
import net.renvetor.meybee.api.stats.StatsQuery;
import net.renvetor.meybee.api.stats.StatsRepository;
import net.renvetor.meybee.api.stats.StatsReset;
import net.renvetor.meybee.api.stats.StatsUserScopeKey;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.message.OfflineMessenger;

import org.jetbrains.annotations.NotNull;

public class DatabaseStatsRepository implements StatsRepository {

    private final Database database;

    public DatabaseStatsRepository() {
        // The database is resolved once, at construction, so the provider must already be
        // registered by then.
        this.database = Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("stats");
    }

    @Override
    @NotNull
    public StatsUserScopeKey createUserScopeKey(@NotNull StatsQuery query, Map<String, Integer> scoreWeighting) {
        return new StatsUserScopeKeyImpl(query, scoreWeighting);
    }

    @Override
    @NotNull
    public List<Stats> queryRanking(String category, int fromRank, int toRank, long minTime, long maxTime) {
        // Runs synchronously and blocks the caller until the procedure returns.
        try (Connection connection = database.getConnection();
             PreparedStatement select = connection.prepareStatement("CALL getRanks(?, ?, ?, ?, ?);")) {

            select.setString(1, category);
            // The procedure receives fromRank - 1 and toRank; for example, ranks 11 to 20 are
            // passed as 10 and 20.
            select.setInt(2, fromRank - 1);
            select.setInt(3, toRank);
            select.setLong(4, minTime);
            select.setLong(5, maxTime);

            ResultSet resultSet = select.executeQuery();
            List<Stats> result = new ArrayList<>();

            // Ranks are numbered by the order rows arrive, starting at fromRank, so for ranks 11
            // to 20 the first row gets 11, the next 12, and so on.
            int rank = fromRank;
            while (resultSet.next()) {
                UUID player = UUID.fromString(resultSet.getString("player"));
                int score = resultSet.getInt("total_score");
                Map<String, Integer> values = new HashMap<>();
                values.put("rank", rank++);
                values.put("score", score);
                Stats stats = new Stats(values);
                stats.setOwner(player);
                result.add(stats);
            }

            return result.stream().sorted(Comparator.comparingInt(Stats::getRanking)).collect(Collectors.toList());
        } catch (SQLException exception) {
            // SQL failures surface as unchecked RuntimeExceptions to the caller.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public CompletableFuture<Boolean> resetStats(User user, String category) {
        // A failure completes the returned future exceptionally; on success it always completes
        // with true.
        return CompletableFuture.supplyAsync(() -> {
            Meybee.getLogger().info("Resetting stats for " + user.getUniqueId() + " in " + category);
            // The category becomes part of the table names, so it is quoted through quoteTable
            // rather than bound as a parameter.
            try (Connection connection = database.getConnection();
                 PreparedStatement insertReset = connection.prepareStatement("INSERT INTO stat_resets(player, timestamp, category) VALUES (?, ?, ?);", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement insertData = connection.prepareStatement("INSERT INTO resetted_data SELECT *, ? AS reset_id FROM " + quoteTable(connection, category + "_data") + " WHERE player=?;");
                 PreparedStatement deleteData = connection.prepareStatement("DELETE FROM " + quoteTable(connection, category + "_data") + " WHERE player=?;");
                 PreparedStatement insertScores = connection.prepareStatement("INSERT INTO resetted_scores SELECT *, ? AS reset_id FROM " + quoteTable(connection, category + "_scores") + " WHERE player=?;");
                 PreparedStatement deleteScores = connection.prepareStatement("DELETE FROM " + quoteTable(connection, category + "_scores") + " WHERE player=?;")) {

                insertReset.setString(1, user.getUniqueId().toString());
                insertReset.setLong(2, System.currentTimeMillis());
                insertReset.setString(3, category);
                insertReset.executeUpdate();
                ResultSet generatedKeys = insertReset.getGeneratedKeys();
                if (!generatedKeys.next()) throw new SQLException("no id generated");
                // This generated id links the archived rows to the reset record, which
                // restoreStats later looks up.
                int resetId = generatedKeys.getInt(1);

                // Archive the rows under the reset id before deleting them, so they can be restored later
                insertData.setInt(1, resetId);
                insertData.setString(2, user.getUniqueId().toString());
                // Archive rows are inserted before the deletes so no row is removed without first
                // being copied.
                int insertedDataAmount = insertData.executeUpdate();

                deleteData.setString(1, user.getUniqueId().toString());
                int deletedDataAmount = deleteData.executeUpdate();

                insertScores.setInt(1, resetId);
                insertScores.setString(2, user.getUniqueId().toString());
                int insertedScoreAmount = insertScores.executeUpdate();

                deleteScores.setString(1, user.getUniqueId().toString());
                int deletedScoreAmount = deleteScores.executeUpdate();

                // Inserted and deleted counts are logged side by side, so a mismatch shows up in
                // the log.
                Meybee.getLogger().info(String.format("Successfully resetted stats for %s in %s. Data: %d/%d Scores: %d/%d"
                        , user.getUniqueId(), category, insertedDataAmount, deletedDataAmount, insertedScoreAmount, deletedScoreAmount));
            } catch (SQLException exception) {
                throw new RuntimeException("Error resetting stats for " + user.getUniqueId() + " in " + category, exception);
            }
            return true;
        }, database.getExecutor());
    }

    @Override
    public CompletableFuture<RestoreResult> restoreStats(int id) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement selectReset = connection.prepareStatement("SELECT * FROM stat_resets WHERE id=?;")) {
                selectReset.setInt(1, id);
                ResultSet resultSet = selectReset.executeQuery();
                // An unknown id is reported as a result value rather than as an error.
                if (!resultSet.next()) return RestoreResult.ID_NOT_FOUND;
                long recoverTimestamp = resultSet.getLong("recover_timestamp");
                // A recover_timestamp of 0 means not restored yet; getLong also returns 0 for SQL
                // NULL.
                if (recoverTimestamp != 0) return RestoreResult.ALREADY_RESTORED;
                String category = resultSet.getString("category");
                // The explicit column lists must match the column order of the category's tables,
                // because INSERT ... SELECT maps columns by position.
                try (PreparedStatement insertData = connection.prepareStatement("INSERT INTO " + quoteTable(connection, category + "_data") + " SELECT player, time_key, stat_key, stat_value FROM resetted_data WHERE reset_id=?;");
                     PreparedStatement insertScores = connection.prepareStatement("INSERT INTO " + quoteTable(connection, category + "_scores") + " SELECT player, time_key, score FROM resetted_scores WHERE reset_id=?;");
                     PreparedStatement updateRecoverTimestamp = connection.prepareStatement("UPDATE stat_resets SET recover_timestamp=? WHERE id=?;")) {
                    insertData.setInt(1, id);
                    insertScores.setInt(1, id);
                    updateRecoverTimestamp.setLong(1, System.currentTimeMillis());
                    updateRecoverTimestamp.setInt(2, id);
                    insertData.executeUpdate();
                    insertScores.executeUpdate();
                    // The reset is marked restored only after both copies succeed; a failure
                    // before this leaves it restorable.
                    updateRecoverTimestamp.executeUpdate();
                }

                UUID player = UUID.fromString(resultSet.getString("player"));
                OfflineMessenger offlineMessenger = Meybee.getInstance().getProvider(OfflineMessenger.class);
                // The player is notified through the offline messenger, so the message can reach a
                // player who isn't online.
                offlineMessenger.sendMessage(player, "stats-restored", category);
                return RestoreResult.SUCCESS;
            } catch (SQLException exception) {
                throw new RuntimeException("Error restoring stats for id " + id, exception);
            }
        }, database.getExecutor())
                .exceptionally(throwable -> {
                    // Every failure, including the wrapped SQLException, becomes
                    // RestoreResult.ERROR, so this future doesn't complete exceptionally.
                    Meybee.getLogger().log(Level.WARNING, "Error restoring stats for id " + id, throwable);
                    return RestoreResult.ERROR;
                });
    }

    private static String quoteTable(Connection connection, String name) throws SQLException {
        // Wraps the name in the driver's identifier quote and doubles any quote inside it; with a
        // backtick, a`b_data becomes `a``b_data`.
        String quote = connection.getMetaData().getIdentifierQuoteString();
        return quote + name.replace(quote, quote + quote) + quote;
    }

    @Override
    public CompletableFuture<List<StatsReset>> getStatsResets(User user) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement selectResets = connection.prepareStatement("SELECT * FROM stat_resets WHERE player=?;")) {
                selectResets.setString(1, user.getUniqueId().toString());
                ResultSet resultSet = selectResets.executeQuery();
                List<StatsReset> resets = new ArrayList<>();
                while (resultSet.next()) {
                    // Each stat_resets row for the player becomes one StatsReset; its id is the
                    // value restoreStats expects.
                    resets.add(new StatsReset(resultSet.getString("category"), resultSet.getLong("timestamp"), resultSet.getInt("id"), resultSet.getLong("recover_timestamp")));
                }
                return resets;
            } catch (SQLException exception) {
                throw new RuntimeException("Error getting stats resets for " + user.getUniqueId(), exception);
            }
        }, database.getExecutor());
    }
}
