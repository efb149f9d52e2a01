/*
 * Keeps the in-memory users for a CloudNet setup and answers bulk user-data queries from the
 * shared database. The login listener calls registerOnlineUser, which creates a user through
 * createUser and sets its name. createUser attaches the publishers for each user scope and starts
 * loading the language value. getOnlineOrOfflineUserData reads rows from the users table of the
 * "global" database on the async executor. It marks each row online or offline by asking
 * CloudNet's player manager.
 */
package net.renvetor.meybee.cloudnet.user;

import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.ext.bridge.player.ICloudPlayer;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;
import de.dytanic.cloudnet.ext.bridge.player.NetworkConnectionInfo;
import de.dytanic.cloudnet.ext.bridge.player.NetworkServiceInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.OfflineUser;
import net.renvetor.meybee.api.user.info.OfflineUserData;
import net.renvetor.meybee.api.user.info.OnlineUser;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;
import net.renvetor.meybee.cloudnet.user.scope.UserScopePublisherNameCloudNet;
import net.renvetor.meybee.common.user.CommonUserRepository;
import net.renvetor.meybee.common.user.scope.NamePublisher;
import net.renvetor.meybee.common.user.scope.NickSettingsPublisher;

import org.jetbrains.annotations.NotNull;

public class CloudNetUserRepository extends CommonUserRepository {

    public CloudNetUserRepository() {
        // Runs once per repository, before any user is registered.
        enableDatabaseLogPublisher();
    }

    void registerOnlineUser(NetworkConnectionInfo player) {
        User user = registerUser(player.getUniqueId());
        // The name from the login's connection info is set straight away, so the name scope holds
        // a value before any publisher load finishes.
        user.getUserScope(User.NAME_KEY).setValue(player.getName());
    }

    @Override
    protected User createUser(UUID uniqueId) {
        User user = new CloudNetUser(uniqueId);
        // The CloudNet name publisher is registered before NamePublisher, so it comes first in the
        // scope's publisher order.
        user.getUserScope(User.NAME_KEY)
                .registerPublisher(new UserScopePublisherNameCloudNet())
                .registerPublisher(new NamePublisher());
        user.getUserScope(User.NICK_SETTINGS_KEY).registerPublisher(new NickSettingsPublisher());
        // No-op publisher: nicks are neither stored nor loaded here
        user.getUserScope(User.NICK_KEY).registerPublisher(new Publisher<Nick>() {
            @Override
            @NotNull
            public CompletableFuture<Void> publish(UserScope<Nick> userScope, Nick value) {
                return emptyResult();
            }

            @Override
            @NotNull
            public CompletableFuture<Nick> load(@NotNull UserScope<Nick> userScope) {
                return CompletableFuture.completedFuture(null);
            }

            @Override
            @NotNull
            public PublisherType getType() {
                return PublisherType.DATABASE;
            }
        });
        // Starts loading the language value when the user is created, so later reads can find it.
        user.getUserScope(User.LANGUAGE_KEY).loadDatabaseValue();
        return user;
    }

    @Override
    @NotNull
    public CompletableFuture<@NotNull OfflineUserData[]> getOnlineOrOfflineUserData(UserRepository.PrefixVisibility prefixVisibility, UUID... uuids) {
        // An empty request returns an empty array without opening a database connection, and also
        // avoids building the invalid SQL "IN ()".
        if (uuids.length == 0) {
            return CompletableFuture.completedFuture(new OfflineUserData[0]);
        }
        return CompletableFuture.supplyAsync(() -> {
            IPlayerManager playerManager = CloudNetDriver.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class);
            // One placeholder per uuid, so three uuids give "?, ?, ?"; the values are bound below
            // rather than concatenated into the SQL.
            String selectQuery = Arrays.stream(uuids).map(uuid -> "?").collect(Collectors.joining(", "));
            try (Connection connection = Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("global").getConnection();
                 PreparedStatement select = connection.prepareStatement("SELECT * FROM users WHERE player IN (" + selectQuery + ");")) {
                for (int i = 0; i < uuids.length; i++) {
                    // JDBC parameters are 1-based, so uuids[0] fills parameter 1.
                    select.setString(i + 1, uuids[i].toString());
                }
                // Sized to the request, but rows arrive in database order, not request order, and
                // each uuid without a row leaves a null slot at the end.
                OfflineUserData[] result = new OfflineUserData[uuids.length];
                ResultSet resultSet = select.executeQuery();
                int i = 0;
                while (resultSet.next()) {
                    UUID uuid = UUID.fromString(resultSet.getString("player"));
                    String lastName = resultSet.getString("last_name");
                    // The last-online time handed to callers is the value of the last_name_update
                    // column.
                    long lastOnlineTime = resultSet.getLong("last_name_update");
                    PlayerTexture skin = new PlayerTexture(resultSet.getString("texture_value"), resultSet.getString("texture_signature"));

                    ICloudPlayer onlinePlayer = playerManager.getOnlinePlayer(uuid);
                    if (onlinePlayer == null) {
                        result[i++] = new OfflineUser(uuid, lastName, lastOnlineTime, skin);
                    } else {
                        // An online player without a connected service becomes an OnlineUser with
                        // a null server name.
                        String currentServerName = null;
                        NetworkServiceInfo connectedService = onlinePlayer.getConnectedService();
                        if (connectedService != null) {
                            currentServerName = connectedService.getServerName();
                        }
                        result[i++] = new OnlineUser(uuid, lastName, lastOnlineTime, skin, null, currentServerName);
                    }
                }
                // Drops the trailing null slots, so the result length equals the number of rows
                // found; for 3 uuids with 2 rows, the length is 2.
                result = Arrays.stream(result).filter(Objects::nonNull).toArray(OfflineUserData[]::new);
                // A uuid that was requested twice matches its rows only once under IN, so
                // duplicates also shorten the result and trigger this warning.
                if (result.length != uuids.length) {
                    Meybee.getLogger().warning("getOnlineOrOfflineUserData(" + prefixVisibility + ", " + uuids.length + "): result length is different: " + result.length);
                    // Log every requested uuid without a matching row
                    out:
                    for (UUID uuid : uuids) {
                        for (OfflineUserData offlineUserData : result) {
                            if (offlineUserData.getUniqueId().equals(uuid)) {
                                // Skips to the next requested uuid as soon as any fetched entry
                                // matches it; uuids that reach the warning below had no row.
                                continue out;
                            }
                        }
                        Meybee.getLogger().warning("Didn't fetch user data for: " + uuid);
                    }
                }
                return result;
            } catch (SQLException exception) {
                // Wrapping the SQLException makes the returned future complete exceptionally, with
                // the uuid count kept in the message.
                throw new RuntimeException("Error getting online or offline user data for " + uuids.length + " uuids", exception);
            }
        }, Futures.asyncExecutor());
    }
}
