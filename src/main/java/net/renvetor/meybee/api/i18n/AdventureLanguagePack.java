package net.renvetor.meybee.api.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.renvetor.meybee.api.user.User;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a language pack for components
 */
public interface AdventureLanguagePack {

    /**
     * Getter for {@link LanguagePack}
     *
     * @return {@link LanguagePack}
     */
    @NotNull
    LanguagePack basic();

    /**
     * Getter for {@link LanguagePack#getName()}
     *
     * @return {@link LanguagePack#getName()}
     */
    @NotNull
    String getName();

    /**
     * Checks if this {@link AdventureLanguagePack} supports the given {@link Locale}
     *
     * @param locale The {@link Locale}
     * @return Returns true if the {@link Locale} is supported
     */
    boolean isSupported(@NotNull Locale locale);

    /**
     * Checks if this {@link AdventureLanguagePack} contains the given {@link Locale} and the key in it
     *
     * @param locale The {@link Locale}
     * @param key The key
     * @return Returns true if the {@link Locale} and key are contained in this {@link AdventureLanguagePack}
     */
    boolean contains(@NotNull Locale locale, @NotNull String key);

    /**
     * Translates a key into a translation
     *
     * @param locale The {@link Locale}
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    Component translate(@NotNull Locale locale, @NotNull String key, @NotNull Object... args);

    /**
     * Translates a key into a translation
     *
     * @param locale The {@link Locale}
     * @param variables Additional variables being written into a translation.
     *                 The strings are converted using {@link String#valueOf}
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    Component translate(@NotNull Locale locale, @NotNull Map<String, Object> variables, @NotNull String key, Object...
            args);

    /**
     * Translates a key into a translation
     *
     * @param player The player
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    Component translate(@NotNull UUID player, @NotNull String key, Object... args);

    /**
     * Translates a key into a translation
     *
     * @param player The player
     * @param variables Additional variables being written into a translation.
     *                 The strings are converted using {@link String#valueOf}
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    Component translate(@NotNull UUID player, @NotNull Map<String, Object> variables, @NotNull String key, Object
            ... args);

    /**
     * Translates a key into a translation
     *
     * @param user The player
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     * @see AdventureLanguagePack#translate(UUID, String, Object...)
     */

    @NotNull
    default Component translate(@NotNull User user, @NotNull String key, Object... args) {
        // Resolves the user to its unique id and delegates to the UUID overload, so
        // implementations only handle players by id. Locale lookup and argument handling are
        // whatever that overload does, and the user is read only through getUniqueId().
        return translate(user.getUniqueId(), key, args);
    }

    /**
     * Translates a key into a translation
     *
     * @param user The player
     * @param variables Additional variables being written into a translation.
     *                 The strings are converted using {@link String#valueOf}
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    default Component translate(@NotNull User user, @NotNull Map<String, Object> variables, @NotNull String key,
                                Object... args) {
        // Same delegation as the overload without variables: the user becomes its unique id, and
        // variables, key and args are passed on unchanged. Variables given here apply to this one
        // call only, unlike setGlobalVariable, which affects every message of the pack.
        return translate(user.getUniqueId(), variables, key, args);

    }

    /**
     * Sets a global variable which is added to every message. Can be disabled on per message basis.
     *
     * @param variable The variable name
     * @param value The value
     */
    void setGlobalVariable(@NotNull String variable, @NotNull String value);
}
