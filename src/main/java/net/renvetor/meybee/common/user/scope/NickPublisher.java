/*
 * Keeps a user's active nick in the active_nicks table of the database keyed nick, one row per
 * player, replacing the row on a duplicate entry. A null nick deletes the row. The scope methods
 * publish_ and load_ share the private connection-based methods with the public publishNick and
 * loadNick overloads. The public overloads open their own connection from the inherited database,
 * for callers that have a UUID but no UserScope.
 */
package net.renvetor.meybee.common.user.scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public class NickPublisher extends DatabasePublisher<Nick> {

    public NickPublisher() {
        super("nick");
    }

    @Override
    public void publish_(Connection connection, UserScope<Nick> userScope, Nick value) throws SQLException {
        this.publishNick(connection, userScope.getUser().getUniqueId(), value);
    }

    public void publishNick(UUID uuid, Nick value) throws SQLException {
        try (Connection connection = this.database.getConnection()) {
            this.publishNick(connection, uuid, value);
        }
    }

    private void publishNick(Connection connection, UUID uuid, Nick value) throws SQLException {
        System.out.println("publishing nick for " + uuid + ":");
        System.out.println(value);
        // Both statements are prepared up front because the duplicate path below needs the delete
        // and then the insert again.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO active_nicks(player, nick_uuid, nick_name, nick_group, nick_skin_value, nick_skin_signature) VALUES (?, ?, ?, ?, ?, ?);");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM active_nicks WHERE player=?;")) {
            // Publishing null clears the player's active nick instead of inserting one.
            if (value == null) {
                delete.setString(1, uuid.toString());
                delete.executeUpdate();
            } else {
                try {
                    this.performInsert(insert, uuid, value);
                } catch (SQLException e) {
                    // 1062: duplicate entry, replace the existing nick; any other error fails the publish
                    if (e.getErrorCode() == 1062) {
                        delete.setString(1, uuid.toString());
                        delete.executeUpdate();
                        // Reuses the prepared insert; performInsert sets all six parameters again
                        // before executing.
                        this.performInsert(insert, uuid, value);
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Needs a nick with a non-null skin, since getSkin() is dereferenced for the value and
     * signature columns.
     */
    private void performInsert(PreparedStatement insert, UUID uuid, Nick value) throws SQLException {
        insert.setString(1, uuid.toString());
        insert.setString(2, value.getUniqueId().toString());
        insert.setString(3, value.getName());
        insert.setString(4, value.getGroupName());
        insert.setString(5, value.getSkin().getValue());
        insert.setString(6, value.getSkin().getSignature());
        insert.executeUpdate();
    }

    @Override
    public Nick load_(Connection connection, UserScope<Nick> userScope) throws SQLException {
        return this.loadNick(connection, userScope.getUser().getUniqueId());
    }

    public Nick loadNick(UUID uuid) throws SQLException {
        try (Connection connection = this.database.getConnection()) {
            return this.loadNick(connection, uuid);
        }
    }

    private Nick loadNick(Connection connection, UUID uuid) throws SQLException {
        // Any exception here, SQL or not, is printed and turned into null, so a failed query gives
        // the same result as a player with no active nick.
        try (PreparedStatement select = connection.prepareStatement("SELECT * FROM active_nicks WHERE player=?;")) {
            select.setString(1, uuid.toString());
            ResultSet resultSet = select.executeQuery();
            if (resultSet.next()) {
                UUID nickUuid = UUID.fromString(resultSet.getString("nick_uuid"));
                String name = resultSet.getString("nick_name");
                String groupName = resultSet.getString("nick_group");
                String skinValue = resultSet.getString("nick_skin_value");
                String skinSignature = resultSet.getString("nick_skin_signature");
                // The skin columns rebuild the PlayerTexture in the same value and signature order
                // they were written in.
                return new Nick(nickUuid, name, groupName, new PlayerTexture(skinValue, skinSignature));
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
