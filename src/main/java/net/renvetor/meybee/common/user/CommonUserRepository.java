/*
 * Keeps online users in a map and offline users in a cache whose entries expire five minutes after
 * their last access. Offline users are created on demand by the cache loader. registerUser moves a
 * cached offline user into the online map, and unregisterUser only removes from that map. Both
 * paths pass through handleUserRegister, which gives the user the repository's current log
 * publisher. findUsers resolves a UUID string or a last name. getOnlineOrOfflineUserData asks the
 * global packet client for user data and adds group prefixes.
 */
package net.renvetor.meybee.common.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.protocol.client.PacketClient;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.exception.UserAlreadyRegisteredException;
import net.renvetor.meybee.api.user.exception.UserNotRegisteredException;
import net.renvetor.meybee.api.user.info.OfflineUserData;
import net.renvetor.meybee.api.user.info.OfflineUserWithPrefix;
import net.renvetor.meybee.api.user.info.OnlineUserData;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.info.UserDataResponsePacket;
import net.renvetor.meybee.common.user.log.LogPublisher;
import net.renvetor.meybee.common.user.log.LogPublisherDatabase;
import net.renvetor.meybee.common.user.log.LogPublisherNone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommonUserRepository implements UserRepository {

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    /**
     * A cache miss builds a new user and attaches the current log publisher.
     */
    protected final LoadingCache<UUID, User> offlineUsers = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(new CacheLoader<>() {

        @Override
        public @NotNull User load(UUID uuid) {
            return handleUserRegister(createUser(uuid));
        }
    });

    /**
     * The publisher is copied into each user when it is set up, so enableDatabaseLogPublisher
     * affects only users created or loaded from the cache after it is called.
     */
    private LogPublisher logPublisher = new LogPublisherNone();

    protected abstract User createUser(UUID uuid);

    @Override
    public boolean isUserRegistered(@NotNull UUID uniqueId) {
        return users.containsKey(uniqueId);
    }

    @Override
    @NotNull
    public User getUser(@NotNull UUID uniqueId) throws UserNotRegisteredException {
        if (!isUserRegistered(uniqueId))
            throw new UserNotRegisteredException("User not registered: " + uniqueId);
        return users.get(uniqueId);
    }

    @Override
    @NotNull
    public User getOfflineUser(@NotNull UUID uniqueId) {
        if (isUserRegistered(uniqueId)) return getUser(uniqueId);
        // For an id that is not online, this loads the user into the offline cache if it is
        // missing.
        return offlineUsers.getUnchecked(uniqueId);
    }

    @Override
    @Nullable
    public User tryGetUser(@NotNull UUID uniqueId) {
        if(isUserRegistered(uniqueId)) {
            return getUser(uniqueId);
        } else {
            // getIfPresent never loads, so this returns null for an id that is neither online nor
            // cached.
            return offlineUsers.getIfPresent(uniqueId);
        }
    }

    @Override
    @NotNull
    public User registerUser(@NotNull UUID uniqueId) throws UserAlreadyRegisteredException {
        if (isUserRegistered(uniqueId)) throw new UserAlreadyRegisteredException(uniqueId);
        // A cached offline user is moved over with the scopes it has already loaded. It is removed
        // from the cache so it is not held in both places.
        User offlineUser = offlineUsers.getIfPresent(uniqueId);
        if(offlineUser != null) {
            users.put(uniqueId, offlineUser);
            offlineUsers.invalidate(uniqueId);
            return offlineUser;
        }
        User user = createUser(uniqueId);
        handleUserRegister(user);
        users.put(uniqueId, user);
        return user;
    }

    protected User handleUserRegister(User user) {
        if(user instanceof CommonUser commonUser) {
            commonUser.setLogPublisher(this.logPublisher);
        }
        return user;
    }

    @Override
    @Nullable
    public User unregisterUser(@NotNull UUID uniqueId) {
        // The removed user is not put into the offline cache.
        return users.remove(uniqueId);
    }

    @Override
    @NotNull
    public CompletableFuture<@NotNull List<User>> findUsers(@NotNull String name) {
        // 36 is the length of a UUID in its canonical text form. A 36-character name that fails to
        // parse gives a failed future instead of a name lookup.
        if (name.length() == 36) {
            try {
                UUID uuid = UUID.fromString(name);
                return CompletableFuture.completedFuture(List.of(getOfflineUser(uuid)));
            } catch (IllegalArgumentException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        DatabaseProvider databaseProvider = Meybee.getInstance().getProvider(DatabaseProvider.class);
        Database database = databaseProvider.getDatabase("global");
        // The query runs on the database executor. An SQLException is wrapped, so the future
        // completes with an exception.
        return CompletableFuture.supplyAsync(() -> {
            // Several players may have had the same last name, and the most recent holder comes
            // first.
            try(Connection connection = database.getConnection(); PreparedStatement select = connection.prepareStatement("SELECT player FROM users WHERE last_name=? ORDER BY last_name_update DESC;")) {
                select.setString(1, name);

                List<User> users = new ArrayList<>();
                ResultSet resultSet = select.executeQuery();
                while(resultSet.next()) {
                    UUID player = UUID.fromString(resultSet.getString("player"));
                    users.add(getOfflineUser(player));
                }

                return users;
            } catch (SQLException exception) {
                throw new RuntimeException("Error finding users for " + name, exception);
            }
        }, database.getExecutor());

    }

    @Override
    @NotNull
    public Collection<User> getOnlineUsers() {
        return users.values();
    }

    @Override
    @NotNull
    public Collection<User> getTotalUsers() {
        // Builds a new list from both sources, so changes to it do not touch the repository.
        List<User> users = new ArrayList<>(this.getOnlineUsers());
        users.addAll(this.offlineUsers.asMap().values());
        return users;
    }

    public void enableDatabaseLogPublisher() {
        this.logPublisher = new LogPublisherDatabase();
    }

    @Override
    @NotNull
    public CompletableFuture<@NotNull OfflineUserData[]> getOnlineOrOfflineUserData(PrefixVisibility prefixVisibility, UUID... uuids) {
            // Duplicate ids are removed before the request is sent.
            uuids = Arrays.stream(uuids).distinct().toArray(UUID[]::new);
            PacketClient packetClient = Meybee.getInstance().getProvider(PacketClient.class, "global");
            return packetClient.sendPacket(new UserDataRequestPacket(prefixVisibility, uuids), UserDataResponsePacket.class).thenApplyAsync(responsePacket -> {
                if (prefixVisibility == PrefixVisibility.NONE) return responsePacket.getUserData();
                // i follows the position in the response array so that offline entries can be
                // replaced where they sit.
                int i = 0;

                for (final OfflineUserData userDatum : responsePacket.getUserData()) {
                    // With any visibility other than ALL, only online users get a prefix.
                    if (userDatum.isOnline() || prefixVisibility == PrefixVisibility.ALL) {
                        final User offlineUser = getOfflineUser(userDatum.getUniqueId());

                        try {
                            // Waits up to 2250 ms for each user's group on the async thread, so a
                            // slow group load delays the whole result.
                            final Group group = offlineUser.getUserScope(User.GROUP_KEY).loadValue().get(2250L, TimeUnit.MILLISECONDS);

                            if (userDatum instanceof OnlineUserData onlineUserData)
                                onlineUserData.setPrefix(group.getShortPrefix());
                            else
                                responsePacket.getUserData()[i] = new OfflineUserWithPrefix(userDatum, group.getShortPrefix());
                        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
                            // On failure the entry stays as it was, without a prefix.
                            e.printStackTrace();
                        }
                    }
                    i++;
                }
                // Returns the same array, with offline entries replaced by prefixed copies where
                // needed.
                return responsePacket.getUserData();
            });
    }

}
