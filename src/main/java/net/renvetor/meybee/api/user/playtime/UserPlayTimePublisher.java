/*
 * Stores play time per player, type and day in the playtime table, and loads it back as a summed
 * PlayTime. publish_ gathers the unpublished milliseconds of the key's tracker scope and of the
 * value itself and zeroes both. It then adds the total to today's row with an update, followed by
 * an insert if no row matched. load_ sums the stored rows for the key's type, optionally within
 * the key's time_key bounds, into a new PlayTime. publish_ ignores keys that are not
 * UserPlayTimeScopeKey, and load_ rejects them.
 */
package net.renvetor.meybee.api.user.playtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.renvetor.meybee.api.stats.TimedStat;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class UserPlayTimePublisher extends DatabasePublisher<PlayTime> {

    public UserPlayTimePublisher() {
        super("playtime");
    }

    @Override
    public void publish_(Connection connection, UserScope<PlayTime> scope, PlayTime value) throws SQLException {
        if (scope.getKey() instanceof UserPlayTimeScopeKey playTimeScopeKey) {
            // Always publish the tracked one, which is the inner key
            long addition = 0;
            UserPlayTimeScopeKey trackerKey = playTimeScopeKey.getTrackerKey();
            UserScope<PlayTime> trackerScope = scope.getUser().getUserScope(trackerKey);
            // The tracker's value is read only when already loaded, so an unloaded tracker
            // contributes nothing and is not loaded here.
            if (trackerScope.hasValueLoaded()) {
                PlayTime trackerTime = trackerScope.getValueSyncSilent();
                if (trackerTime.isTracking()) {
                    // restart tracking to make sure everything from above is added to the currentAddition
                    trackerTime.startTracking();
                }

                addition += trackerTime.currentAddition;
                // Zeroing right after reading hands these milliseconds to this write alone, so the
                // next publish starts counting from 0.
                trackerTime.currentAddition = 0;
            }

            if (value != null) {
                if (value.isTracking()) {
                    // restart tracking to make sure everything from above is added to the currentAddition
                    value.startTracking();
                }

                addition += value.currentAddition;
                value.currentAddition = 0;
            }

            // Nothing is written when neither value gathered any time, that is, when both
            // additions are 0.
            if (addition == 0) return;

            // The row is keyed by TimedStat.getToday() whatever the key's minTime and maxTime are,
            // so a range key still writes into the current day's row for its type.
            long timeKey = TimedStat.getToday();

            try (PreparedStatement update = connection.prepareStatement("UPDATE playtime SET time=time+? WHERE player=? AND type=? AND time_key=?;");
                 PreparedStatement insert = connection.prepareStatement(
                         "INSERT INTO playtime VALUES (?, ?, ?, ?);")) {

                update.setLong(1, addition);
                update.setString(2, scope.getUser().getUniqueId().toString());
                update.setString(3, playTimeScopeKey.type);
                update.setLong(4, timeKey);

                // The update adds to an existing row: with 100000 stored and an addition of 60000,
                // the row becomes 160000. Only when no row matched is a new one inserted, with
                // values in positional column order player, type, time_key, time.
                if (update.executeUpdate() == 0) {
                    insert.setString(1, scope.getUser().getUniqueId().toString());
                    insert.setString(2, playTimeScopeKey.type);
                    insert.setLong(3, timeKey);
                    insert.setLong(4, addition);
                    insert.executeUpdate();
                }
            }
        }
    }

    @Override
    public PlayTime load_(Connection connection, UserScope<PlayTime> scope) throws SQLException {
        if (scope.getKey() instanceof UserPlayTimeScopeKey scopeKey) {
            String type = scopeKey.type;

            try (PreparedStatement select = connection.prepareStatement("SELECT SUM(time) FROM playtime WHERE player=? AND type=?;");
                 PreparedStatement selectTimed = connection.prepareStatement("SELECT SUM(time) FROM playtime WHERE player=? AND type=? AND time_key>? AND time_key<?;")) {
                ResultSet resultSet;

                // The range filter applies only when a bound is positive, and a maximum of 0 leaves
                // it open above. Both bounds exclude rows equal to them.
                if (scopeKey.minTime>0 || scopeKey.maxTime>0) {
                    selectTimed.setString(1, scope.getUser().getUniqueId().toString());
                    selectTimed.setString(2, type);
                    System.out.println("select playtime min is " + scopeKey.minTime + " and maxtime is " + scopeKey.maxTime);
                    selectTimed.setLong(3, scopeKey.minTime);
                    selectTimed.setLong(4, scopeKey.maxTime > 0 ? scopeKey.maxTime : Long.MAX_VALUE);
                    resultSet = selectTimed.executeQuery();
                } else {
                    select.setString(1, scope.getUser().getUniqueId().toString());
                    select.setString(2, type);
                    resultSet = select.executeQuery();
                }
                // SUM yields one row even when nothing matches, and getLong reads its SQL NULL as
                // 0, so a player with no rows loads as PlayTime(0).
                if (resultSet.next()) {
                    return new PlayTime(resultSet.getLong(1));
                }
            }
            return new PlayTime(0);
        }
        // Only UserPlayTimeScopeKey carries the type and bounds this query needs, so any other key
        // type fails here.
        throw new RuntimeException("type not found");
    }
}
