/*
 * Stores each user's nick preferences as one row of the nick_settings table in the database keyed
 * nick. load_ and the public loadSettings read that row through readSettings, or create it with
 * default values when it is missing. publish_ only updates an existing row, so the row must
 * already exist, and a load creates it. The static helpers are protected so that subclasses and
 * classes in this package can use them.
 */
package net.renvetor.meybee.common.user.scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.nick.NickSettings;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class NickSettingsPublisher extends DatabasePublisher<NickSettings> {
    public NickSettingsPublisher() {
        super("nick");
    }

    @Override
    public void publish_(Connection connection, UserScope<NickSettings> userScope, NickSettings value) throws SQLException {
        // Parameters one to seven follow the column order in the statement; the player UUID is the
        // eighth, for the WHERE clause.
        try (PreparedStatement update = connection.prepareStatement("UPDATE nick_settings SET permanent_nick=?, auto_nick=?, preferred_group_name=?, unnick_eog=?, reveal_nicked_players=?, show_hint=?, streaming=? WHERE player=?;")) {
            update.setBoolean(1, value.isPermanentNick());
            update.setBoolean(2, value.isAutoNick());
            update.setString(3, value.getPreferredGroupName());
            update.setBoolean(4, value.isUnnickEndOfGame());
            update.setBoolean(5, value.isRevealNickedPlayers());
            update.setBoolean(6, value.isShowNickHint());
            update.setBoolean(7, value.isStreaming());
            update.setString(8, userScope.getUser().getUniqueId().toString());
            update.executeUpdate();
        }
    }

    @Override
    public NickSettings load_(Connection connection, UserScope<NickSettings> userScope) throws SQLException {
        return this.loadSettings(connection, userScope.getUser().getUniqueId());
    }

    /**
     * Opens and closes its own connection, for callers that have a UUID but no UserScope.
     */
    public NickSettings loadSettings(UUID uuid) throws SQLException {
        try (Connection connection = this.database.getConnection()) {
            return this.loadSettings(connection, uuid);
        }
    }

    private NickSettings loadSettings(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement("SELECT * FROM nick_settings WHERE player=?;")) {
            select.setString(1, uuid.toString());
            ResultSet resultSet = select.executeQuery();
            if (resultSet.next()) {
                return readSettings(resultSet);
            } else {
                return insertDefaultSettings(connection, uuid);

            }
        }
    }

    /**
     * Reads by column name, so the row's column order does not matter. The argument order must
     * match the NickSettings constructor, the same order insertDefaultSettings uses.
     */
    protected static NickSettings readSettings(ResultSet resultSet) throws SQLException {
        boolean permanentNick = resultSet.getBoolean("permanent_nick");
        boolean autoNick = resultSet.getBoolean("auto_nick");
        String preferredGroupName = resultSet.getString("preferred_group_name");
        boolean unnickEndOfGame = resultSet.getBoolean("unnick_eog");
        boolean revealNickedPlayers = resultSet.getBoolean("reveal_nicked_players");
        boolean showNickHint = resultSet.getBoolean("show_hint");
        boolean streaming = resultSet.getBoolean("streaming");
        return new NickSettings(permanentNick, autoNick, preferredGroupName, unnickEndOfGame, revealNickedPlayers, showNickHint, streaming);
    }

    /**
     * Inserts and returns the same defaults: no permanent or automatic nick, preferred group
     * default, unnick at end of game on, and revealing nicked players, the nick hint and streaming
     * off. The inserted values and the returned object must be changed together, or a first load
     * and later loads would disagree.
     */
    protected static NickSettings insertDefaultSettings(Connection connection, UUID player) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO nick_settings(player, permanent_nick, auto_nick, preferred_group_name, unnick_eog, reveal_nicked_players, show_hint, streaming) VALUES (?, ?, ?, ?, ?, ?, ?, ?);")) {
            insert.setString(1, player.toString());
            insert.setBoolean(2, false);
            insert.setBoolean(3, false);
            insert.setString(4, "default");
            insert.setBoolean(5, true);
            insert.setBoolean(6, false);
            insert.setBoolean(7, false);
            insert.setBoolean(8, false);
            insert.execute();
        }
        return new NickSettings(false, false, "default", true, false, false, false);
    }

}
