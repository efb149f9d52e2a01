/*
 * Tests the user repository and the built-in user scopes against the database tables they use.
 * Each test creates random players through player, which remembers them in PLAYERS so that cleanUp
 * can delete their rows from every table afterwards. When given a name, player also inserts a
 * users row carrying that name plus texture value and signature strings built from it. The count
 * helper counts a player's rows in a table. Some tests register providers such as a currency
 * delegator or a group repository on the shared Meybee instance before using the scopes that
 * consult them.
 */
package net.renvetor.meybee.common.user;

import static net.renvetor.meybee.common.TestPlatform.await;
import static net.renvetor.meybee.common.TestPlatform.get;
import static net.renvetor.meybee.common.TestPlatform.sql;
import static net.renvetor.meybee.common.TestPlatform.sqlString;
import static net.renvetor.meybee.common.TestPlatform.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.permission.ColorTransitionCalculator;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.exception.UserAlreadyRegisteredException;
import net.renvetor.meybee.api.user.exception.UserNotRegisteredException;
import net.renvetor.meybee.api.user.limit.RateLimiter;
import net.renvetor.meybee.api.user.playtime.PlayTime;
import net.renvetor.meybee.api.user.playtime.UserPlayTimeScopeKey;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.ValueListener;
import net.renvetor.meybee.api.user.scope.currency.Currency;
import net.renvetor.meybee.api.user.scope.currency.CurrencyPublishDelegator;
import net.renvetor.meybee.api.user.scope.currency.Wallet;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.nick.NickSettings;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;
import net.renvetor.meybee.common.TestPlatform;
import net.renvetor.meybee.common.permission.DatabaseGroup;
import net.renvetor.meybee.common.user.debug.UserDebugExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserScopeTest {

    private static final List<UUID> PLAYERS = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestPlatform.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String table : List.of("users", "language", "active_nicks", "nick_settings", "currencies", "rate_limits", "playtime", "user_log")) {
            for (UUID player : PLAYERS) sql("DELETE FROM " + table + " WHERE player='" + player + "'");
        }
    }

    private static UUID player(String name) throws Exception {
        UUID player = UUID.randomUUID();
        PLAYERS.add(player);
        // The third column gets the list size, so each inserted player gets a different number;
        // the texture asserts later read back "signature-" plus the name.
        if (name != null) sql("INSERT INTO users VALUES ('" + player + "', '" + name + "', " + PLAYERS.size() + ", 'value-" + name + "', 'signature-" + name + "')");
        return player;
    }

    private static int count(String table, UUID player) throws Exception {
        return Integer.parseInt(sqlString("SELECT COUNT(*) FROM " + table + " WHERE player='" + player + "'"));
    }

    @Test
    void usersAreRegisteredCachedAndFound() throws Exception {
        UserRepository repository = Meybee.getInstance().getProvider(UserRepository.class);
        UUID player = player("Finder");
        UUID namesake = player("Finder");
        // Offline users are cached: repeated lookups and tryGetUser return the same object, and an
        // unknown id gives null. getUser throws until registerUser has been called, which returns
        // that same cached instance.
        User offline = repository.getOfflineUser(player);
        assertSame(offline, repository.getOfflineUser(player));
        assertSame(offline, repository.tryGetUser(player));
        assertNull(repository.tryGetUser(UUID.randomUUID()));
        assertThrows(UserNotRegisteredException.class, () -> repository.getUser(player));

        assertSame(offline, repository.registerUser(player));
        assertSame(offline, repository.getUser(player));
        assertTrue(repository.getOnlineUsers().contains(offline));
        assertThrows(UserAlreadyRegisteredException.class, () -> repository.registerUser(player));

        // Both players carry the name Finder, and the search returns both, namesake first. A UUID
        // string finds exactly that user, while a 36-character string that is not a UUID makes the
        // future fail.
        assertEquals(List.of(namesake, player), get(repository.findUsers("Finder")).stream().map(User::getUniqueId).toList());
        assertEquals(List.of(offline), get(repository.findUsers(player.toString())));
        assertThrows(ExecutionException.class, () -> get(repository.findUsers("x".repeat(36))));

        Gson gson = Meybee.getInstance().getProvider(GsonProvider.class).createGson();
        // The JSON round trip yields the identical cached object, not a new User.
        assertSame(offline, gson.fromJson(gson.toJson(offline, User.class), User.class));

        assertSame(offline, repository.unregisterUser(player));
        assertFalse(repository.isUserRegistered(player));
    }

    @Test
    void scopesLoadFromTheCacheFirstAndPublishInOrder() throws Exception {
        UserScopeKey<String> key = UserScopeKey.createKey("test-value", String.class);
        List<String> calls = new ArrayList<>();
        // Three publishers: a cache publisher with no value and two database ones, of which only
        // the first has a value.
        UserScope<String> scope = user(player(null)).getUserScope(key)
                .registerPublisher(new Recording(PublisherType.CACHE, null, calls))
                .registerPublisher(new Recording(PublisherType.DATABASE, "stored", calls))
                .registerPublisher(new Recording(PublisherType.DATABASE, null, calls));
        List<String> changes = new ArrayList<>();
        scope.addValueListener(new ValueListener<>() {
            @Override
            public @Nullable String getKey() {
                return "changes";
            }

            @Override
            public void consume(@Nullable String currentValue, @Nullable String newValue) {
                changes.add(currentValue + "->" + newValue);
            }
        });
        List<String> published = new ArrayList<>();
        scope.addPublishListener(published::add, PublisherType.DATABASE);

        // The load asks the cache publisher first, which has no result, then the first database
        // publisher, which answers "stored". The second database publisher is never asked.
        assertEquals("stored", get(scope.loadValue()));
        assertEquals(List.of("load CACHE", "load DATABASE"), calls);
        calls.clear();
        // a publisher without result passes on to the next; the last one leaves the publish failed
        assertThrows(ExecutionException.class, () -> get(scope.publish(PublisherType.DATABASE, "new")));
        assertEquals(List.of("publish DATABASE new", "publish DATABASE new"), calls);
        // The publish listener gets "new" even though the publish itself failed.
        assertEquals(List.of("new"), published);
        scope.setValue("set");
        // The change listener saw the load (null->stored) and the setValue (stored->set), but the
        // failed publish added no change.
        assertEquals(List.of("null->stored", "stored->set"), changes);

        // A scope whose only publisher is a cache publisher with a value loads that value without
        // any database publisher.
        UserScope<String> cached = user(player(null)).getUserScope(key).registerPublisher(new Recording(PublisherType.CACHE, "cached", calls));
        assertEquals("cached", get(cached.loadValue()));
    }

    /**
     * Answers loads with its value, or with no result when it has none, and records each call.
     */
    private record Recording(PublisherType type, String value, List<String> calls) implements Publisher<String> {
        @Override
        public @NotNull CompletableFuture<Void> publish(UserScope<String> userScope, String value) {
            this.calls.add("publish " + this.type + " " + value);
            // Returning no result when the record has no value is what lets the scope pass the
            // call on to the next publisher.
            return this.value == null ? noResult() : emptyResult();
        }

        @Override
        public @NotNull CompletableFuture<String> load(@NotNull UserScope<String> userScope) {
            this.calls.add("load " + this.type);
            return this.value == null ? noResult() : CompletableFuture.completedFuture(this.value);
        }

        @Override
        public @NotNull PublisherType getType() {
            return this.type;
        }
    }

    @Test
    void profileScopesLiveInTheirTables() throws Exception {
        UUID player = player("Profile");
        User user = user(player);
        // A player without a language row loads de-DE, and the load itself stores that as a row;
        // publishing Locale.US then overwrites it with "en-US".
        assertEquals(Locale.forLanguageTag("de-DE"), get(user.getUserScope(User.LANGUAGE_KEY).loadValue()));
        assertEquals("de-DE", sqlString("SELECT value FROM language WHERE player='" + player + "'"));
        get(user.getUserScope(User.LANGUAGE_KEY).setValueAndPublish(Locale.US, PublisherType.DATABASE));
        assertEquals("en-US", sqlString("SELECT value FROM language WHERE player='" + player + "'"));

        // The name and texture scopes read the users row inserted by player, and publishing a name
        // rewrites its last_name column.
        assertEquals("Profile", get(user.getUserScope(User.NAME_KEY).loadValue()));
        get(user.getUserScope(User.NAME_KEY).publish(PublisherType.DATABASE, "Renamed"));
        assertEquals("Renamed", sqlString("SELECT last_name FROM users WHERE player='" + player + "'"));
        assertEquals("signature-Profile", get(user.getUserScope(User.TEXTURE_KEY).loadValue()).getSignature());

        UserScope<Nick> nickScope = user.getUserScope(User.NICK_KEY);
        get(nickScope.publish(PublisherType.DATABASE, new Nick(UUID.randomUUID(), "First", "default", new PlayerTexture("v", "s"))));
        get(nickScope.publish(PublisherType.DATABASE, new Nick(UUID.randomUUID(), "Second", "default", new PlayerTexture("v2", "s2"))));
        // Publishing a second nick replaces the first rather than adding a row, so the table keeps
        // one row and the load returns the second skin. Publishing null deletes the row.
        assertEquals(1, count("active_nicks", player));
        assertEquals("s2", get(nickScope.loadValue()).getSkin().getSignature());
        get(nickScope.publish(PublisherType.DATABASE, null));
        assertEquals(0, count("active_nicks", player));
        // a name longer than the column fails the publish
        assertThrows(ExecutionException.class, () -> get(nickScope.publish(PublisherType.DATABASE, new Nick(UUID.randomUUID(), "x".repeat(17), "default", new PlayerTexture("v", "s")))));

        UserScope<NickSettings> settingsScope = user.getUserScope(User.NICK_SETTINGS_KEY);
        // Loading settings for a player without a row yields preferred group "default" and unnick
        // at end of game true, and also inserts that row. The later publish stores false as 0.
        NickSettings settings = get(settingsScope.loadValue());
        assertEquals("default", settings.getPreferredGroupName());
        assertTrue(settings.isUnnickEndOfGame());
        assertEquals(1, count("nick_settings", player));
        settings.setUnnickEndOfGame(false);
        get(settingsScope.publish(PublisherType.DATABASE));
        assertEquals("0", sqlString("SELECT unnick_eog FROM nick_settings WHERE player='" + player + "'"));

        user.log("kick", "spam");
        // The log entry is written asynchronously, so the test polls until the row appears instead
        // of checking it once.
        await(() -> "spam".equals(sqlString("SELECT context FROM user_log WHERE player='" + player + "' AND action='kick'")));
    }

    @Test
    void walletsAreUpdatedOrDelegated() throws Exception {
        UUID player = player(null);
        List<String> delegated = new ArrayList<>();
        // Only updates whose currency arguments are exactly "gems" are handed to this delegator;
        // all others go to the currencies table.
        Meybee.getInstance().registerProvider(CurrencyPublishDelegator.class, new CurrencyPublishDelegator() {
            @Override
            public void delegate(@NotNull User user, @NotNull Currency currency, int valueDiff) {
                delegated.add(user.getUniqueId() + ":" + valueDiff);
            }

            @Override
            public boolean hasArgs(Object... args) {
                return args.length == 1 && "gems".equals(args[0]);
            }
        });
        UserScope<Wallet> wallet = user(player).getUserScope(User.WALLET_KEY);
        get(wallet.publish(PublisherType.DATABASE, Wallet.createUpdate("coins", 5)));
        get(wallet.publish(PublisherType.DATABASE, Wallet.createUpdate("coins", 7)));
        get(wallet.publish(PublisherType.DATABASE, Wallet.createUpdate("gems", 3)));
        // The two coin updates add up in one row (5 + 7 = 12). The gems update of 3 reaches only
        // the delegator, so the table holds a single row for the player.
        assertEquals("12", sqlString("SELECT value FROM currencies WHERE player='" + player + "' AND type='coins'"));
        assertEquals(1, count("currencies", player));
        assertEquals(List.of(player + ":3"), delegated);
        // The loaded coin starts at 12, increase makes it 17, and setValue(20) replaces that.
        // After publishing, the value stays 20 and the stored row matches.
        Currency coins = get(wallet.loadValue()).getCurrency("coins");
        assertEquals(12, coins.getValue());
        coins.increase(5);
        assertEquals(17, coins.getValue());
        coins.setValue(20);
        get(wallet.publish(PublisherType.DATABASE));
        assertEquals(20, coins.getValue());
        assertEquals("20", sqlString("SELECT value FROM currencies WHERE player='" + player + "' AND type='coins'"));
        // a type longer than the column fails the write, and its difference is kept for the next publish
        get(wallet.getValue()).getCurrency("x".repeat(65)).increase(4);
        assertThrows(ExecutionException.class, () -> get(wallet.publish(PublisherType.DATABASE)));
        assertEquals(4, get(wallet.getValue()).getCurrency("x".repeat(65)).getValueDiff());
    }

    @Test
    void onlyNewRateLimitsAreStoredAndLiveOnesLoaded() throws Exception {
        UUID player = player(null);
        // This pre-inserted chat row does not appear among the loaded keys, as the empty key set
        // below shows.
        sql("INSERT INTO rate_limits VALUES ('" + player + "', 'chat', 1000, 1)");
        UserScope<RateLimiter> scope = user(player).getUserScope(RateLimiter.SCOPE_KEY);
        RateLimiter limiter = get(scope.loadValue());
        assertTrue(limiter.getKeys().isEmpty());
        limiter.addLimit("chat", 60000);
        get(scope.publish(PublisherType.DATABASE));
        get(scope.publish(PublisherType.DATABASE));
        // The two rows are the inserted one plus one for the new limit, so publishing twice stores
        // the same limit only once.
        assertEquals(2, count("rate_limits", player));

        scope.invalidateValue();
        RateLimiter loaded = get(scope.loadValue());
        // After a fresh load the 60000 limit is the only chat entry: it counts as limited at 1 but
        // not at 2.
        assertEquals(1, loaded.getEntries("chat").size());
        assertTrue(loaded.isLimited("chat", 1));
        assertFalse(loaded.isLimited("chat", 2));
    }

    @Test
    void playTimeIsStoredPerDayWithTheTrackedTime() throws Exception {
        UUID player = player(null);
        User user = user(player);
        UserPlayTimeScopeKey key = PlayTime.createScopeKey("lobby");
        UserScope<PlayTime> scope = user.getUserScope(key);
        assertEquals(0, get(scope.loadValue()).getTotalTime());
        PlayTime tracker = new PlayTime(0);
        // The running tracker lives under the key's tracker scope, separate from the stored total,
        // and getTotalTime adds its elapsed time, here at least the 20 ms slept.
        user.getUserScope(key.getTrackerKey()).setValue(tracker);
        tracker.startTracking();
        Thread.sleep(20);
        assertTrue(get(key.getTotalTime(user)) >= 20);

        get(scope.publish(PublisherType.DATABASE));
        Thread.sleep(5);
        get(scope.publish(PublisherType.DATABASE));
        // Both publishes land in one row for the day and type, and the stored time covers at least
        // the 20 + 5 ms slept. A reload, and a key created with extra arguments for the same type,
        // both return that stored total.
        assertEquals(1, count("playtime", player));
        long stored = Long.parseLong(sqlString("SELECT time FROM playtime WHERE player='" + player + "' AND type='lobby'"));
        assertTrue(stored >= 25, "stored " + stored);
        scope.invalidateValue();
        assertEquals(stored, get(scope.loadValue()).getTotalTime());
        assertEquals(stored, get(user.getUserScope(PlayTime.createScopeKey("lobby", 1, 0)).loadValue()).getTotalTime());
    }

    @Test
    void debugCommandAnswersEachSubCommand() throws Exception {
        UUID player = player("Debugged");
        // The group's color prefix "§7" is what turns the name into the display name "§7Debugged"
        // checked below.
        Group group = new DatabaseGroup("debug", 1, "Debug", "", "", "", "", '7', "§7", false, new ColorTransitionCalculator(null), Group.Type.PLAYER);
        // Serves exactly this one group, matched by id or name, so the debug output can resolve
        // the player's group.
        Meybee.getInstance().registerProvider(GroupRepository.class, new GroupRepository() {
            @Override
            public List<Group> getTotalGroups() {
                return List.of(group);
            }

            @Override
            public Optional<Group> getGroupByID(String id) {
                return Optional.of(group).filter(g -> g.getID().equals(id));
            }

            @Override
            public Optional<Group> getGroupByName(String name) {
                return Optional.of(group).filter(g -> g.getName().equals(name));
            }
        });
        user(player).getUserScope(User.GROUP_KEY).setValue(group);
        UserDebugExecutor executor = new UserDebugExecutor();
        List<String> output = new ArrayList<>();
        Function<String, List<String>> run = line -> {
            output.clear();
            // An empty line is passed as zero arguments, because "".split(" ") would give one
            // empty argument instead.
            executor.execute(messages -> output.addAll(List.of(messages)), line.isEmpty() ? new String[0] : line.split(" "));
            // Copying keeps each result intact when the next call clears output.
            return List.copyOf(output);
        };

        // With no arguments only the usage line appears, and subcommand names match regardless of
        // case. A page past the end names the maximum.
        assertEquals(List.of("Usage"), run.apply(""));
        assertTrue(run.apply("listdefaultscopekeys").get(0).startsWith("Keys (1/"));
        assertTrue(run.apply("LISTDEFAULTSCOPEKEYS 99").get(0).startsWith("Page not present. Max is "));
        List<String> info = run.apply(player.toString());
        assertTrue(info.get(0).startsWith("User is "));
        assertEquals("Note: user is offline user", info.get(1));
        // A player can be addressed by name as well as by UUID. Non-numeric and out-of-range pages
        // both give "Invalid page number".
        assertTrue(run.apply("Debugged listscopekeys").get(0).startsWith("Scope Keys (1/"));
        assertEquals(List.of("Invalid page number"), run.apply(player + " listscopekeys x"));
        assertEquals(List.of("Invalid page number"), run.apply(player + " listscopekeys 99"));
        assertEquals(List.of("Scope key not found"), run.apply(player + " no-such-scope"));
        assertEquals(List.of("Value: " + group), run.apply(player + " " + User.GROUP_KEY.getKey()));
        List<String> nick = run.apply("Debugged getnickfor " + player);
        assertEquals(List.of("Name: Debugged", "Display Name: §7Debugged", "UUID: " + player, "Group Name: debug", "Skin Present?: true"), nick);
        // getnickfor gives the same lines whether the player comes before or after the subcommand.
        assertEquals(nick, run.apply(player + " getnickfor"));
        // A nick whose group "deleted" is not found by the registered repository gets no prefix,
        // so its display name is the plain name.
        assertEquals("Ghost", new Nick(UUID.randomUUID(), "Ghost", "deleted", null).getDisplayName());
    }
}
