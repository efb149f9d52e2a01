/*
 * Persists a user's rate-limit entries to the rate_limits table and rebuilds a RateLimiterImpl
 * from that table. publish_ walks every key and entry of the limiter and batches one insert per
 * dirty entry, clearing the flag as it goes. load_ reads only rows whose expiry (time plus
 * duration, in epoch milliseconds) is still in the future. It groups them by key into the map that
 * the limiter then owns and changes in place.
 */
package net.renvetor.meybee.api.user.limit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class RateLimitPublisher extends DatabasePublisher<RateLimiter> {

    public RateLimitPublisher() {
        super("global");
    }

    @Override
    public void publish_(Connection connection, UserScope<RateLimiter> scope, RateLimiter rateLimiter) throws SQLException {

        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO rate_limits(player, limit_key, time, duration) VALUES (?, ?, ?, ?);")) {
            boolean added = false;
            for (String key : rateLimiter.getKeys()) {
                for (RateLimitEntry entry : rateLimiter.getEntries(key)) {
                    // Entries whose dirty flag is false are skipped, so an entry already written
                    // is not inserted a second time on the next publish.
                    if (!entry.dirty) continue;
                    entry.dirty = false;

                    insert.setString(1, scope.getUser().getUniqueId().toString());
                    insert.setString(2, key);
                    insert.setLong(3, entry.getTime());
                    insert.setLong(4, entry.getDuration());
                    insert.addBatch();
                    added = true;
                }
            }
            // executeBatch runs only when at least one row was added, so a publish with no dirty
            // entries sends nothing.
            if (added) insert.executeBatch();
        }
    }

    @Override
    public RateLimiter load_(Connection connection, UserScope<RateLimiter> scope) throws SQLException {
        // The second parameter is the current time, so a row with time 1000 and duration 500 loads
        // only while now is below 1500. Expired rows stay in the table but are never read back.
        try (PreparedStatement select = connection.prepareStatement("SELECT limit_key, time, duration FROM rate_limits WHERE player=? AND time+duration>?")) {
            select.setString(1, scope.getUser().getUniqueId().toString());
            select.setLong(2, System.currentTimeMillis());

            Map<String, List<RateLimitEntry>> entryMap = new HashMap<>();

            ResultSet resultSet = select.executeQuery();
            while (resultSet.next()) {
                String key = resultSet.getString("limit_key");
                long time = resultSet.getLong("time");
                long duration = resultSet.getLong("duration");

                // The map and its lists must be mutable, because RateLimiterImpl adds to them and
                // prunes them in place.
                entryMap.computeIfAbsent(key, k -> new ArrayList<>()).add(new RateLimitEntry(key, time, duration, false));
            }

            return new RateLimiterImpl(entryMap);
        }
    }
}
