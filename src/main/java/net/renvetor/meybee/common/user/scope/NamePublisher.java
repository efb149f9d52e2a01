/*
 * Keeps a user's last known name in the users table of the global database, together with the time
 * it was set.
 */
package net.renvetor.meybee.common.user.scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class NamePublisher extends DatabasePublisher<String> {


    public NamePublisher() {
        super("global");
    }

    @Override
    public void publish_(Connection connection, UserScope<String> userScope, String value) throws SQLException {
        // Only updates the user's existing row and stamps last_name_update with the current time;
        // with no row, nothing is written.
        try (PreparedStatement update = connection.prepareStatement("UPDATE users SET last_name=?, last_name_update=? WHERE player=?;")) {
            update.setString(1, value);
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, userScope.getUser().getUniqueId().toString());
            update.execute();
        }
    }

    @Override
    public String load_(Connection connection, UserScope<String> userScope) throws SQLException {
        // Rows are ordered newest first by last_name_update, so the first row read is the latest
        // name; no row throws the exception from noResultException.
        try (PreparedStatement select = connection.prepareStatement("SELECT last_name FROM users WHERE player=? ORDER BY last_name_update DESC;")) {
            select.setString(1, userScope.getUser().getUniqueId().toString());
            ResultSet resultSet = select.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString("last_name");
            }
            throw this.noResultException();
        }
    }
}
