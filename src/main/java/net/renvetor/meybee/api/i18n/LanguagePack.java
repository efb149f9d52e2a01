package net.renvetor.meybee.api.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.renvetor.meybee.api.user.User;

import org.jetbrains.annotations.NotNull;

/**
 * A language pack in a specific language and region (language-country)
 */
public interface LanguagePack {

    /**
     * Getter for {@link AdventureLanguagePack}
     *
     * @return {@link AdventureLanguagePack}
     */
    @NotNull
    AdventureLanguagePack adventure();

    /**
     * Gets the name of this {@link LanguagePack}
     *
     * @return The name
     */
    @NotNull
    String getName();

    /**
     * Checks if this {@link LanguagePack} supports the given {@link Locale}
     *
     * @param locale The {@link Locale}
     * @return Returns true if the {@link Locale} is supported
     */
    boolean isSupported(@NotNull Locale locale);

    /**
     * Checks if this {@link LanguagePack} contains the given {@link Locale} and the key in it
     *
     * @param locale The {@link Locale}
     * @param key The key
     * @return Returns true if the {@link Locale} and key are contained in this {@link LanguagePack}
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
    String translate(@NotNull Locale locale, @NotNull String key, Object... args);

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
    String translate(@NotNull Locale locale, @NotNull Map<String, Object> variables, @NotNull String key, Object
            ... args);

    /**
     * Translates a key into a translation
     *
     * @param player The player
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     */
    @NotNull
    String translate(@NotNull UUID player, @NotNull String key, Object... args);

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
    String translate(@NotNull UUID player, @NotNull Map<String, Object> variables, @NotNull String key, Object
            ... args);

    /**
     * Translates a key into a translation
     *
     * @param user The player
     * @param key The key
     * @param args Optional arguments written into a translation
     * @return Returns a translated message
     * @see LanguagePack#translate(UUID, String, Object...)
     */

    @NotNull
    default String translate(@NotNull User user, @NotNull String key, Object... args) {
        // Resolves the user to its unique id and delegates to the UUID overload. Implementations
        // only map player ids to locales, and nothing but getUniqueId() is read from the user.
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
    default String translate(@NotNull User user, @NotNull Map<String, Object> variables, @NotNull String key,
                                          Object... args) {
        // Same delegation as the overload without variables, with variables, key and args passed
        // on unchanged. Variables given here apply only to this call, while setGlobalVariable adds
        // to every message.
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
