/*
 * Tests PropertiesLanguageRepository on a temporary folder. The folder has one subfolder per pack
 * and one properties file per language tag, plus variables.properties for %key% values and
 * replacements.properties for whole-token substitutions. The setup writes every file once,
 * installs a bare CommonMeybee with a language repository, a Gson provider and a repository of
 * offline users, and the tests share it. The tests cover translation with arguments, variables,
 * replacements and key fallback; per-player locales; Adventure components and serializers; every
 * DurationTranslator mode; and Gson round trips of translators and packs.
 */
package net.renvetor.meybee.common.i18n;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.MeybeeInstanceHolder;
import net.renvetor.meybee.api.adventure.ComponentSerializers;
import net.renvetor.meybee.api.i18n.DurationTranslator;
import net.renvetor.meybee.api.i18n.DurationTranslatorBuilder;
import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.i18n.LanguagePackWrapper;
import net.renvetor.meybee.api.i18n.LanguageRepository;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.common.CommonMeybee;
import net.renvetor.meybee.common.TestPlatform;
import net.renvetor.meybee.common.user.CommonUserRepository;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {

    private static final Locale US = Locale.US;
    /**
     * The global pack has files for both of these locales, and extra has only en-US.
     */
    private static final Locale GERMAN = Locale.forLanguageTag("de-DE");

    @TempDir
    static Path folder;

    private static LanguageRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // {0} is filled from positional arguments, %name% from variables, and the token PREFIX
        // from replacements.
        write("global/en-US.properties", "greeting=Hello {0}, %name%!\nprefixed=PREFIX Hi\nunset=N/A\n");
        // In a properties value, leading blanks are dropped unless escaped. The separator-and
        // value therefore starts with a backslash-space to keep " und " with both spaces. The
        // comma value keeps its trailing space as written.
        write("global/de-DE.properties", "greeting=Hallo {0}, %name%!\n"
                + "duration-translator-unit-HOURS={0} Stunden\nduration-translator-unit-HOURS-short={0}h\n"
                + "duration-translator-unit-MINUTES={0} Minuten\nduration-translator-unit-MINUTES-short={0}m\n"
                + "duration-translator-unit-SECONDS={0} Sekunden\nduration-translator-unit-SECONDS-short={0}s\n"
                + "duration-translator-unit-less-than-SECONDS=weniger als einer Sekunde\nduration-translator-unit-less-than-MINUTES=weniger als einer Minute\n"
                + "duration-translator-separator-comma=, \nduration-translator-separator-and=\\ und \n");
        write("global/variables.properties", "name=World\n");
        write("global/replacements.properties", "PREFIX=[MC]\n");
        // A subfolder of global that loadPack("global") does not read. Only the recursive load
        // picks it up.
        write("global/lobby/en-US.properties", "lobby=Lobby\n");
        // Mixes a legacy § colour code with a MiniMessage tag.
        write("extra/en-US.properties", "colored=§aGreen <bold>Bold</bold>\n");
        // Uses an underscore instead of a hyphen in the language tag, and loading this pack is
        // expected to throw.
        write("malformed/en_US.properties", "greeting=Hello\n");
        // A bare instance without TestPlatform.start(), so there is no database. Only the three
        // providers below are registered.
        MeybeeInstanceHolder.setMeybee(new CommonMeybee() {
        });
        repository = new PropertiesLanguageRepository(folder.toFile());
        Meybee.getInstance().registerProvider(LanguageRepository.class, repository);
        Meybee.getInstance().registerProvider(GsonProvider.class, new GsonProvider());
        Meybee.getInstance().registerProvider(UserRepository.class, new CommonUserRepository() {
            @Override
            protected User createUser(UUID uniqueId) {
                // Users are always offline and have no publishers.
                return new TestPlatform.TestUser(uniqueId);
            }
        });
    }

    private static void write(String file, String content) throws Exception {
        // Creates parent folders such as global/lobby before the file is written.
        Files.createDirectories(folder.resolve(file).getParent());
        Files.writeString(folder.resolve(file), content);
    }

    @Test
    void packsTranslateWithVariablesAndReplacements() {
        LanguagePack pack = repository.loadPacks("global", "extra");
        // Loading the same pack names again returns the cached object.
        assertSame(pack, repository.loadPacks("global", "extra"));
        assertEquals("Hello Bob, World!", pack.translate(US, "greeting", "Bob"));
        // A variable map passed to translate overrides name for that call only.
        assertEquals("Hello Bob, you!", pack.translate(US, Map.of("name", "you"), "greeting", "Bob"));
        assertEquals("[MC] Hi", pack.translate(US, "prefixed"));
        assertEquals("missing", pack.translate(US, "missing"));
        // An unknown key comes back as itself. Arguments are appended after a colon and joined
        // with semicolons, and null prints as "null".
        assertEquals("missing:1;null", pack.translate(US, "missing", 1, null));
        // Changes %name% for later translations of this pack object.
        pack.setGlobalVariable("name", "Network");
        assertEquals("Hallo Ann, Network!", pack.translate(GERMAN, "greeting", "Ann"));
        assertEquals("N/A", pack.translate(US, "unset"));
        // The wrapper is expected to give the key-and-argument form here, while the pack itself
        // gives "N/A".
        assertEquals("unset:5", new LanguagePackWrapper(pack).translate(US, "unset", 5));

        assertEquals("Lobby", repository.loadPacksRecursively("global").translate(US, "lobby"));
        // A pack folder that does not exist is expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> repository.loadPacks("nothing"));
        assertThrows(RuntimeException.class, () -> repository.loadPacks("malformed"));
    }

    @Test
    void playersGetTheirLoadedLanguage() {
        UUID player = UUID.randomUUID();
        LanguagePack pack = repository.loadPack("global");
        // Before any language is set for this player, the test expects the German text.
        assertEquals("Hallo Bob, World!", pack.translate(player, "greeting", "Bob"));
        // Registering the user and setting LANGUAGE_KEY to US switches later translations to
        // English.
        Meybee.getInstance().getProvider(UserRepository.class).registerUser(player).getUserScope(User.LANGUAGE_KEY).setValue(US);
        assertEquals("Hello Bob, World!", pack.translate(player, "greeting", "Bob"));
    }

    @Test
    void adventureComponentsReadTagsAndCodes() {
        Component component = repository.loadPack("extra").adventure().translate(US, "colored");
        // §a stays green, and <bold> becomes the legacy bold code §l.
        assertEquals("§aGreen §lBold", LegacyComponentSerializer.legacySection().serialize(component));
        // This serializer turns legacy codes into MiniMessage tags. Below, styled components come
        // out as tags with no closing tags.
        assertEquals("<green>Hi", ComponentSerializers.MINI_MESSAGE_AND_LEGACY_COMPONENT_SERIALIZER.serialize(Component.text("§aHi")));
        assertEquals("<red>Hi<bold>!", ComponentSerializers.MINI_MESSAGE_AND_LEGACY_COMPONENT_SERIALIZER.serialize(Component.text("Hi", NamedTextColor.RED)
                .append(Component.text("!", Style.style(TextDecoration.BOLD)))));
    }

    @Test
    void durationsAreTranslatedInEachMode() {
        UUID player = UUID.randomUUID();
        LanguagePack pack = repository.loadPack("global");
        // 3,600,000 + 120,000 + 3,000 = 3,723,000 ms, that is 1 h, 2 min, 3 s.
        long time = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(2) + TimeUnit.SECONDS.toMillis(3);
        DurationTranslatorBuilder builder = DurationTranslatorBuilder.create(pack).timeUnits(TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS);
        // The default mode lists every unit, separated by ", " with " und " before the last.
        assertEquals("1 Stunden, 2 Minuten und 3 Sekunden", builder.build().translate(player, time));
        // Short names use only the comma separator. The builder keeps this flag, so it is reset on
        // the next line.
        assertEquals("1h, 2m, 3s", builder.useShortUnitNames().build().translate(player, time));
        builder.useShortUnitNames(false);
        // Zero units are dropped: 1 h, 0 min, 3 s gives hours and seconds joined by " und ".
        assertEquals("1 Stunden und 3 Sekunden", builder.mode(DurationTranslator.Mode.ALL_TIME_UNITS_CUT_EMPTY).build()
                .translate(player, TimeUnit.HOURS.toMillis(1) + 3000));
        // Only the largest non-zero unit is kept, and the remaining 2 min 3 s is not shown.
        assertEquals("1 Stunden", builder.mode(DurationTranslator.Mode.LONGEST_TIME_UNIT).build().translate(player, time));
        // 500 ms is below one second, the smallest unit given, so the less-than-SECONDS text is
        // used.
        assertEquals("weniger als einer Sekunde", DurationTranslatorBuilder.create(pack).timeUnits(TimeUnit.SECONDS)
                .mode(DurationTranslator.Mode.LONGEST_TIME_UNIT).build().translate(player, 500));
        DurationTranslator translator = builder.mode(DurationTranslator.Mode.LONGEST_TIME_UNIT_WITH_NEXT_LOWER).build();
        // The largest unit plus the one below it: 1 h and 2 min. When that lower unit is zero, as
        // for exactly one hour, only the hours are shown.
        assertEquals("1 Stunden und 2 Minuten", translator.translate(player, time));
        assertEquals("1 Stunden", translator.translate(player, TimeUnit.HOURS.toMillis(1)));
        // SECONDS has no lower unit, so 2,000 ms yields seconds alone.
        assertEquals("2 Sekunden", DurationTranslatorBuilder.create(pack).timeUnits(TimeUnit.SECONDS)
                .mode(DurationTranslator.Mode.LONGEST_TIME_UNIT_WITH_NEXT_LOWER).build().translate(player, 2000));
        // 500 ms is below one minute, the smallest of DAYS, HOURS and MINUTES, so the
        // less-than-MINUTES text is used.
        assertEquals("weniger als einer Minute", DurationTranslatorBuilder.create(pack).timeUnits(TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES)
                .mode(DurationTranslator.Mode.LONGEST_TIME_UNIT).build().translate(player, 500));
        // A zero duration is rejected when translating, while an empty unit list is rejected
        // already at build time.
        assertThrows(IllegalArgumentException.class, () -> translator.translate(player, 0));
        assertThrows(IllegalStateException.class, () -> DurationTranslatorBuilder.create(pack).timeUnits().build());

        Gson gson = Meybee.getInstance().getProvider(GsonProvider.class).createGson();
        // The translator survives a Gson round trip with its mode and units, and it still
        // translates.
        DurationTranslator read = gson.fromJson(gson.toJson(translator, DurationTranslator.class), DurationTranslator.class);
        assertEquals(DurationTranslator.Mode.LONGEST_TIME_UNIT_WITH_NEXT_LOWER, read.getMode());
        assertArrayEquals(translator.getTimeUnits(), read.getTimeUnits());
        assertEquals("1 Stunden und 2 Minuten", read.translate(player, time));

        LanguagePack readPack = gson.fromJson(gson.toJson(pack, LanguagePack.class), LanguagePack.class);
        // A pack is read back as the same cached instance, not as a copy.
        assertSame(pack, readPack);
    }
}
