/*
 * Boots a CommonMeybee for integration tests and offers static helpers that reach it through
 * Meybee.getInstance(). start() must run before any helper. It registers LuckPerms and installs
 * the platform as the global instance, then registers the default providers and publishers, and
 * finally adds a user repository whose users are always offline. sql and sqlString go straight to
 * the database keyed "global". get and await put time limits on waits, so a hang fails the test
 * instead of blocking it.
 */
package net.renvetor.meybee.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import luckperms.LuckPermsStandIn;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.MeybeeInstanceHolder;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.executor.OnlineUserExecutor;
import net.renvetor.meybee.common.user.CommonUser;
import net.renvetor.meybee.common.user.CommonUserRepository;
import net.renvetor.meybee.common.user.scope.NamePublisher;
import net.renvetor.meybee.common.user.scope.NickSettingsPublisher;
import net.renvetor.meybee.common.user.scope.TexturePublisher;

import org.jetbrains.annotations.NotNull;

/**
 * The smallest platform plug-in: a CommonMeybee with its default providers and publishers, the
 * LuckPerms stand-in, and a repository of plain users with the name, texture and nick settings
 * publishers and the database log. Each test class gets its own JVM, so each starts it once.
 */
public class TestPlatform extends CommonMeybee {

    /**
     * Public and static so that tests can add groups and primary groups after start() has assigned
     * it.
     */
    public static LuckPermsStandIn luckPerms;

    public static TestPlatform start() throws Exception {
        luckPerms = LuckPermsStandIn.register();
        TestPlatform platform = new TestPlatform();
        // The platform is installed before the defaults are registered, so anything that calls
        // Meybee.getInstance() during registration already sees this platform.
        MeybeeInstanceHolder.setMeybee(platform);
        platform.registerDefaultProviders();
        platform.registerDefaultPublishers();
        platform.registerProvider(UserRepository.class, new TestUserRepository());
        return platform;
    }

    public static Database database() {
        // Looks up the provider on every call, so it works only after start() has registered the
        // defaults.
        return Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("global");
    }

    public static void sql(String... statements) throws SQLException {
        // All statements share one connection and one Statement, both closed on exit. The first
        // statement that fails throws, and the rest are not run.
        try (Connection connection = database().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.executeUpdate(sql);
        }
    }

    public static String sqlString(String query) {
        try (Connection connection = database().getConnection(); ResultSet resultSet = connection.createStatement().executeQuery(query)) {
            // Returns column 1 of the first row, or null when there are no rows.
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (SQLException exception) {
            // The exception is wrapped as unchecked so that callers inside lambdas, such as an
            // await condition, need no throws clause.
            throw new RuntimeException(exception);
        }
    }

    public static User user(UUID uniqueId) {
        return Meybee.getInstance().getProvider(UserRepository.class).getOfflineUser(uniqueId);
    }

    public static <T> T get(CompletableFuture<T> future) throws Exception {
        // Throws TimeoutException after five seconds. A future that completed exceptionally
        // surfaces as ExecutionException.
        return future.get(5, TimeUnit.SECONDS);
    }

    public static void await(BooleanSupplier condition) {
        // The condition has 10,000 ms to become true. It is re-checked in a busy loop, and
        // onSpinWait only hints to the CPU that the thread is spinning.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.onSpinWait();
        }
    }

    public static class TestUserRepository extends CommonUserRepository {
        TestUserRepository() {
            // The database log publisher is enabled once per repository, in the constructor.
            enableDatabaseLogPublisher();
        }

        @Override
        protected User createUser(UUID uniqueId) {
            // Each new user gets publishers for name, texture and nick settings. Every other scope
            // is left with none.
            User user = new TestUser(uniqueId);
            user.getUserScope(User.NAME_KEY).registerPublisher(new NamePublisher());
            user.getUserScope(User.TEXTURE_KEY).registerPublisher(new TexturePublisher());
            user.getUserScope(User.NICK_SETTINGS_KEY).registerPublisher(new NickSettingsPublisher());
            return user;
        }
    }

    public static class TestUser extends CommonUser {
        public TestUser(UUID uniqueId) {
            // Users of this class always report offline, and their online executor completes with
            // null.
            super(uniqueId, true);
        }

        @Override
        public @NotNull CompletableFuture<Boolean> isOnline() {
            return CompletableFuture.completedFuture(false);
        }

        @Override
        public @NotNull CompletableFuture<OnlineUserExecutor> onlineUserExecutor() {
            return CompletableFuture.completedFuture(null);
        }
    }
}
