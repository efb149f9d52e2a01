/*
 * Stores a user's skin texture, its value and signature, in the users table of the global
 * database. publish_ writes both columns together and load_ reads them back, so a texture is
 * stored and loaded as a pair.
 */
package net.renvetor.meybee.common.user.scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public class TexturePublisher extends DatabasePublisher<PlayerTexture> {

    public TexturePublisher() {
        super("global");
    }

    @Override
    public void publish_(Connection connection, UserScope<PlayerTexture> userScope, PlayerTexture value) throws SQLException {
        // Only updates the user's existing row; with no row, nothing is written and no error is
        // raised.
        try (PreparedStatement update = connection.prepareStatement("UPDATE users SET texture_value=?, texture_signature=? WHERE player=?;")) {
            update.setString(1, value.getValue());
            update.setString(2, value.getSignature());
            update.setString(3, userScope.getUser().getUniqueId().toString());
            update.execute();
        }
    }

    @Override
    public PlayerTexture load_(Connection connection, UserScope<PlayerTexture> userScope) throws SQLException {
        // Reads the same two columns back into a PlayerTexture; a missing row throws the exception
        // from noResultException instead of returning null.
        try (PreparedStatement select = connection.prepareStatement("SELECT texture_value, texture_signature FROM users WHERE player=?;")) {
            select.setString(1, userScope.getUser().getUniqueId().toString());
            ResultSet resultSet = select.executeQuery();
            if (resultSet.next()) {
                return new PlayerTexture(resultSet.getString("texture_value"), resultSet.getString("texture_signature"));
            } else {
                throw this.noResultException();
            }
        }
    }

}
