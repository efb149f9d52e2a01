/*
 * Stores each user's Locale as a language tag in one row per player of the language table.
 * Publishing only updates an existing row. For that reason load_ creates the row with the language
 * repository's default locale when none exists, and later publishes then have a row to change.
 */
package net.renvetor.meybee.common.user.scope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.i18n.LanguageRepository;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.DatabasePublisher;

public class LanguagePublisher extends DatabasePublisher<Locale> {

    public LanguagePublisher(String databaseKey) {
        super(databaseKey);
    }

    /**
     * Defaults to the database key language.
     */
    public LanguagePublisher() {
        this("language");
    }

    @Override
    public void publish_(Connection connection, UserScope<Locale> userScope, Locale value) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("UPDATE language SET value=? WHERE player=?;")) {
            // Stored as a BCP 47 tag; for example Locale.GERMANY becomes de-DE, which
            // Locale.forLanguageTag turns back into the same locale when loading.
            update.setString(1, value.toLanguageTag());
            update.setString(2, userScope.getUser().getUniqueId().toString());
            update.executeUpdate();
        }
    }

    @Override
    public Locale load_(Connection connection, UserScope<Locale> userScope) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement("SELECT value FROM language WHERE player=?;")) {
            select.setString(1, userScope.getUser().getUniqueId().toString());
            ResultSet resultSet = select.executeQuery();
            if (resultSet.next()) {
                return Locale.forLanguageTag(resultSet.getString("value"));
            } else {
                // When there is no row yet, the default is inserted on the same connection and
                // returned, so a first load does not fail for a missing row.
                Locale defaultValue = Meybee.getInstance().getProvider(LanguageRepository.class).getDefaultLocale();
                this.insert(connection, userScope, defaultValue);
                return defaultValue;
            }
        }
    }

    private void insert(Connection connection, UserScope<Locale> userScope, Locale defaultValue) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO language(player, value) VALUES (?, ?);")) {
            insert.setString(1, userScope.getUser().getUniqueId().toString());
            insert.setString(2, defaultValue.toLanguageTag());
            insert.executeUpdate();
        }
    }

}
