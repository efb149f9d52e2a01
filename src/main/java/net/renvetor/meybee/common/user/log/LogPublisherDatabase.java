/*
 * Writes each user action as a row of the user_log table in the global database. The insert runs
 * on the database's executor, so publish returns before the row is written. Errors are logged as
 * warnings and are not thrown to the caller.
 */
package net.renvetor.meybee.common.user.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.user.User;

public class LogPublisherDatabase implements LogPublisher {

    private final Database database = Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("global");

    @Override
    public void publish(User user, String action, String context) {
        // Taken on the calling thread, so the row keeps the call time, not the later write time.
        long time = System.currentTimeMillis();
        this.database.getExecutor().execute(() -> {
            try (Connection connection = this.database.getConnection();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO user_log(player, time, action, context) VALUES (?, ?, ?, ?);")) {
                insert.setString(1, user.getUniqueId().toString());
                insert.setLong(2, time);
                insert.setString(3, action);
                insert.setString(4, context);
                insert.executeUpdate();
            } catch (SQLException e) {
                Meybee.getLogger().log(Level.WARNING, "Error publishing user log for " + user.getUniqueId() + ": " + action + "=" + context, e);
            }
        });
    }
}
