/*
 * Checks the API's utility classes one at a time: configs written from defaults and read back
 * through GsonProvider, the class-choosing Gson adapter, the Futures helpers, time input parsing,
 * color interpolation between stops, rate limit expiry, stats with their queries, and play time
 * tracking. A CommonMeybee is installed as the global instance before any test runs, and all
 * provider lookups and registrations in the tests go through that one instance. The two JSON files
 * the config test writes under meybee/config are deleted after all tests, so each run starts
 * without them.
 */
package net.renvetor.meybee.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.MeybeeInstanceHolder;
import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.json.Config;
import net.renvetor.meybee.api.json.ConfigIgnored;
import net.renvetor.meybee.api.json.ConfigName;
import net.renvetor.meybee.api.json.DefaultConfig;
import net.renvetor.meybee.api.json.GsonClassAdapter;
import net.renvetor.meybee.api.json.GsonCreator;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.stats.Stats;
import net.renvetor.meybee.api.stats.StatsQuery;
import net.renvetor.meybee.api.stats.TimedStat;
import net.renvetor.meybee.api.user.limit.RateLimitEntry;
import net.renvetor.meybee.api.user.limit.RateLimiterImpl;
import net.renvetor.meybee.api.user.playtime.PlayTime;
import net.renvetor.meybee.common.CommonMeybee;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HelperTest {

    @BeforeAll
    static void start() {
        // Must run before any test, because the config loader registers its results as providers
        // and the class adapter fetches extra constructor arguments from Meybee.getInstance().
        MeybeeInstanceHolder.setMeybee(new CommonMeybee() {
        });
    }

    @AfterAll
    static void cleanUp() {
        // Without these deletions the next run would read the changed file instead of writing
        // defaults, and the first assertion on "Meybee" would fail; File.delete just returns false
        // when a file is absent.
        new File("meybee/config/helper-test.json").delete();
        new File("meybee/config/helper-creator.json").delete();
    }

    /**
     * The test reads meybee/config/helper-test.json, so "*" resolves to meybee/config and ".json"
     * is appended when the path lacks it.
     */
    @Config(filePath = "*/helper-test")
    public static class NamedConfig implements DefaultConfig {
        /**
         * Written under the JSON key "display-name" rather than the field name, as the check on
         * the file contents shows.
         */
        @ConfigName("display-name")
        private String displayName;
        /**
         * Left out of the file, and the loaded object still holds "kept" rather than the value
         * setDefaultValues assigns.
         */
        @ConfigIgnored
        private String secret = "kept";
        /**
         * Serialized with its colors as hex strings, such as "#FF0000" for red.
         */
        private ColorTransitionHelper colors;

        @Override
        public void setDefaultValues() {
            this.displayName = "Meybee";
            this.secret = "written?";
            this.colors = new ColorTransitionHelper();
            // Stops are added with the higher position first; reading the file back still yields
            // (127, 0, 127) at 0.5, which is half of 255 rounded down for both red and blue.
            this.colors.addTransition(Color.BLUE, 1);
            this.colors.addTransition(Color.RED, 0);
        }
    }

    @Config(filePath = "*/helper-creator.json")
    public static class CreatorConfig implements DefaultConfig, GsonCreator {
        @ConfigName("ignored-name")
        private int limit;

        @Override
        public void setDefaultValues() {
            this.limit = 3;
        }

        @Override
        public @NotNull Gson createGson(@NotNull GsonProvider provider) {
            // A default Gson gives compact output, so the file contains "limit":3 with no space
            // after the colon.
            return new GsonBuilder().create();
        }
    }

    @Test
    void configsAreWrittenWithDefaultsAndReadBack() throws Exception {
        GsonProvider provider = new GsonProvider();
        // No file exists yet, so defaults are set and written, and the loaded object is registered
        // as the provider for NamedConfig.
        NamedConfig created = provider.preLoadAndGetConfig(NamedConfig.class);
        assertEquals("Meybee", created.displayName);
        assertEquals("kept", created.secret);
        String json = Files.readString(new File("meybee/config/helper-test.json").toPath());
        // The space after the key's colon shows that the provider's own Gson pretty-prints; the
        // message argument prints the whole file when the check fails.
        assertTrue(json.contains("\"display-name\": \"Meybee\"") && !json.contains("secret") && json.contains("#FF0000"), json);
        assertSame(created, Meybee.getInstance().getProvider(NamedConfig.class));

        // Only the value changes, so the second load must read the file rather than write defaults
        // again.
        Files.writeString(new File("meybee/config/helper-test.json").toPath(), json.replace("Meybee", "Changed"));
        NamedConfig read = provider.preLoadAndGetConfig(NamedConfig.class);
        assertEquals("Changed", read.displayName);
        assertEquals(new Color(127, 0, 127), read.colors.getColor(0.5));

        assertEquals(3, provider.preLoadAndGetConfig(CreatorConfig.class).limit);
        assertTrue(Files.readString(new File("meybee/config/helper-creator.json").toPath()).contains("\"limit\":3"));
        // Loading configs from this package name fails with a RuntimeException, which callers do
        // not have to declare.
        assertThrows(RuntimeException.class, () -> provider.preLoadConfigs(HelperTest.class, "net.renvetor.meybee.api.json.missing"));
    }

    /**
     * Abstract target type; the adapter must choose a concrete class for it from the JSON.
     */
    interface Shape {
    }

    public static class Circle implements Shape {
        final int radius;

        public Circle(JsonObject json, JsonDeserializationContext context) {
            this.radius = json.get("radius").getAsInt();
        }
    }

    public static class Square implements Shape {
        final int side;
        final TimeInputParser parser;

        /**
         * Besides the JSON arguments, this constructor takes a TimeInputParser, which the adapter
         * fills with the provider registered in Meybee; without that provider, building a Square
         * fails.
         */
        public Square(JsonObject json, JsonDeserializationContext context, TimeInputParser parser) {
            this.side = json.get("side").getAsInt();
            this.parser = parser;
        }
    }

    @Test
    void classAdapterChoosesTheClass() {
        // The Shape adapter knows the name "square", while the Circle adapter is bound to one
        // class and needs no selector in the JSON.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Shape.class, new GsonClassAdapter<Shape>().registerType("square", Square.class))
                .registerTypeAdapter(Circle.class, new GsonClassAdapter<>(Circle.class)).create();
        assertEquals(4, gson.fromJson("{\"radius\": 4}", Circle.class).radius);
        // With no "type" field, a "class" field holding a fully qualified class name picks the
        // implementation.
        assertEquals(3, ((Circle) gson.fromJson("{\"class\": \"" + Circle.class.getName() + "\", \"radius\": 3}", Shape.class)).radius);
        // This fails only because no TimeInputParser provider is registered yet; the same JSON
        // succeeds after the registration below.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"type\": \"square\", \"side\": 2}", Shape.class));
        TimeInputParser parser = new TimeInputParser();
        Meybee.getInstance().registerProvider(TimeInputParser.class, parser);
        Square square = (Square) gson.fromJson("{\"type\": \"square\", \"side\": 2}", Shape.class);
        assertEquals(2, square.side);
        assertSame(parser, square.parser);
        // A "type" name that was never registered with registerType is rejected.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"type\": \"triangle\"}", Shape.class));
    }

    @Test
    void futuresTimeOutCallBackAndJoin() throws Exception {
        // The source future never completes, so the wrapper fails after 20 ms with a
        // TimeoutException cause; the 5-second bound on get keeps the test from hanging if that
        // does not happen.
        ExecutionException timeout = assertThrows(ExecutionException.class,
                () -> Futures.timeoutAfter(new CompletableFuture<>(), 20, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, timeout.getCause());
        // The source is already complete, so 2 + 1 = 3 arrives well within the one-second limit.
        assertEquals(3, Futures.thenApply(CompletableFuture.completedFuture(2), value -> value + 1, 1, TimeUnit.SECONDS).get());

        List<Object> calls = new ArrayList<>();
        FutureCallback<Integer> callback = new FutureCallback<>() {
            @Override
            public void onSuccess(Integer value) {
                // An exception thrown from onSuccess is passed to onFailure, which is where the
                // "IllegalStateException" entry in the list comes from.
                if (value < 0) throw new IllegalStateException("negative");
                calls.add(value);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                calls.add(throwable.getClass().getSimpleName());
            }
        };
        // For already completed futures the callback runs before addCallback returns, since the
        // list is checked right afterwards without any wait.
        Futures.addCallback(CompletableFuture.completedFuture(1), callback);
        Futures.addCallback(CompletableFuture.completedFuture(-1), callback);
        Futures.addCallback(Futures.failedFuture(new TimeoutException()), callback);
        assertEquals(List.of(1, "IllegalStateException", "TimeoutException"), calls);
        // This future never completes, so the 20 ms timeout later reports TimeoutException; the
        // next call runs at once on the direct executor, which is why 2 comes before that entry in
        // the list.
        Futures.addCallback(new CompletableFuture<>(), callback, 20, TimeUnit.MILLISECONDS);
        Futures.addCallback(CompletableFuture.completedFuture(2), callback, Futures.directExecutor(), 1, TimeUnit.SECONDS);
        // Gives the 20 ms timeout time to fire before the list is checked.
        Thread.sleep(200);
        assertEquals(List.of(1, "IllegalStateException", "TimeoutException", 2, "TimeoutException"), calls);

        // Joined values keep the order of the input list.
        assertEquals(List.of(1, 2), Futures.join(List.of(CompletableFuture.completedFuture(1), CompletableFuture.completedFuture(2))).get());
        // One failed input fails the joined future.
        assertThrows(ExecutionException.class, () -> Futures.join(List.of(CompletableFuture.completedFuture(1), Futures.failedFuture(new IllegalStateException()))).get());
    }

    @Test
    void timeInputIsParsedByUnit() {
        // Segments of a number followed by a unit letter are summed, so "1h30m" is 60 + 30 = 90
        // minutes; a leading minus negates the result and an empty string gives 0.
        TimeInputParser parser = new TimeInputParser().defaultMapping();
        assertEquals(TimeUnit.MINUTES.toMillis(90), parser.parse("1h30m"));
        assertEquals(TimeUnit.DAYS.toMillis(44), parser.parse("1M2w"));
        assertEquals(-TimeUnit.MINUTES.toMillis(5), parser.parse("-5m"));
        assertEquals(0, parser.parse(""));
        // A unit with no number, whitespace between segments, or a digit registered as a unit each
        // make parse throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> parser.parse("h"));
        assertThrows(NumberFormatException.class, () -> parser.parse("1h 30m"));
        assertThrows(NumberFormatException.class, () -> new TimeInputParser().addUnit('1', 1).parse("11"));
    }

    @Test
    void colorsAreInterpolatedBetweenStops() {
        ColorTransitionHelper helper = new ColorTransitionHelper();
        // With no stops registered, any lookup is rejected.
        assertThrows(IllegalArgumentException.class, () -> helper.getColor(0.5));
        helper.addTransition(Color.RED, 0.2);
        helper.addTransition(Color.BLUE, 0.6);
        // 0.5 lies 0.75 of the way from 0.2 to 0.6, so red is 255 × 0.25 = 63.75 and blue is 255 ×
        // 0.75 = 191.25, both rounded down.
        assertEquals(new Color(63, 0, 191), helper.getColor(0.5));
        assertEquals(Color.RED, helper.getColor(0.2));
        // Positions inside 0 to 1 but outside the registered stops throw NullPointerException,
        // while positions outside 0 to 1 throw IllegalArgumentException, for addTransition as
        // well.
        assertThrows(NullPointerException.class, () -> helper.getColor(0.1));
        assertThrows(NullPointerException.class, () -> helper.getColor(0.7));
        assertThrows(IllegalArgumentException.class, () -> helper.getColor(1.5));
        assertThrows(IllegalArgumentException.class, () -> helper.addTransition(Color.RED, 2));
    }

    @Test
    void rateLimitsExpire() {
        Map<String, List<RateLimitEntry>> entries = new HashMap<>();
        // This pre-existing entry already counts as expired, so getEntries returns nothing for the
        // key.
        entries.put("chat", new ArrayList<>(List.of(new RateLimitEntry("chat", 0, 1, false))));
        RateLimiterImpl limiter = new RateLimiterImpl(entries);
        assertTrue(limiter.getEntries("chat").isEmpty());
        // Two limits of 1000 and 2000 ms are now active; the second argument of isLimited is
        // compared against that count, so 2 is reached and 3 is not.
        limiter.addLimit("chat", 1000);
        limiter.addLimit("chat", 2000);
        assertTrue(limiter.isLimited("chat", 2));
        assertFalse(limiter.isLimited("chat", 3));
        // While limited at a count of 2, the wait ends when the 1000 ms limit lapses, so it falls
        // in the range (0, 1000].
        long remaining = limiter.getRemainingLimitTime("chat", 2);
        assertTrue(remaining > 0 && remaining <= 1000, "remaining " + remaining);
        // Asking for the remaining time when the key is not limited throws instead of returning 0.
        assertThrows(IllegalStateException.class, () -> limiter.getRemainingLimitTime("chat", 3));
    }

    @Test
    void statsKeepLocalChangesUntilPublished() {
        // Published values start at kills = 2; increments and decreases go to a separate local
        // map, and getValue adds both, so kills reads 2 + 1 = 3.
        Stats stats = new Stats(new HashMap<>(Map.of("kills", 2)));
        stats.increment("kills");
        stats.decrease("deaths", 2);
        assertEquals(3, stats.getValue("kills"));
        assertEquals(Map.of("kills", 1, "deaths", -2), stats.getLocalValues());
        // Publishing folds the local changes into the published values and empties the local map.
        stats.onPublish();
        assertEquals(Map.of("kills", 3, "deaths", -2), stats.getValues());
        assertTrue(stats.getLocalValues().isEmpty());
        assertThrows(RuntimeException.class, stats::getRanking);

        // LAST_7_DAYS sets the start to seven days before TimedStat.getToday() and leaves the end
        // open at Long.MAX_VALUE.
        StatsQuery query = StatsQuery.newBuilder().category("bedwars").timeRange(TimedStat.LAST_7_DAYS).includeScore().build();
        assertEquals(TimedStat.getToday() - TimeUnit.DAYS.toMillis(7), query.getFrom());
        assertEquals(Long.MAX_VALUE, query.getTo());
        assertTrue(query.isTimed());
        // The key joins category, start, end and the two flags with hyphens.
        assertEquals("bedwars-" + query.getFrom() + "-" + Long.MAX_VALUE + "-false-true", query.buildKey());
        assertEquals(0, StatsQuery.newBuilder().timeRange(TimedStat.ALL_TIME).build().getFrom());
        assertFalse(StatsQuery.newBuilder().build().isTimed());
        // The constructor rejects this combination of arguments with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new StatsQuery("bedwars", -1, -1, false, true, false));
        assertNull(StatsQuery.newBuilder().build().getTimedStat());
    }

    @Test
    void playTimeCountsTrackedSegments() throws Exception {
        // Starts with 1000 ms of stored time; while tracking, the running segment shows only in
        // getTempTime, and stopTracking adds it to the total, so afterwards the total minus 1000
        // equals the temp time.
        PlayTime playTime = new PlayTime(1000);
        assertFalse(playTime.isTracking());
        playTime.startTracking();
        Thread.sleep(20);
        assertTrue(playTime.getTempTime() >= 20);
        assertEquals(1000, playTime.getTotalTime());
        playTime.stopTracking();
        assertFalse(playTime.isTracking());
        assertTrue(playTime.getTotalTime() >= 1020);
        assertEquals(playTime.getTotalTime() - 1000, playTime.getTempTime());
    }
}
