/*
 * Wraps another LanguagePack and forwards every call to it. Each string translate overload checks
 * whether the parent answered with the marker "N/A" and, if so, returns the key plus the arguments
 * instead. Missing keys then show up as readable text rather than the marker. adventure() returns
 * the parent's adventure pack unchanged, so component translations bypass this fallback.
 */
package net.renvetor.meybee.api.i18n;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper class for {@link LanguagePack}, showing missing keys
 */
public final class LanguagePackWrapper implements LanguagePack {

    /**
     * This is the single delegate, and it also holds all global variables and locale data.
     */
    private final LanguagePack parent;

    /**
     * Wraps a {@link LanguagePack}
     *
     * @param parent The original {@link LanguagePack}
     */
    public LanguagePackWrapper(LanguagePack parent) {
        this.parent = parent;
    }

    @Override
    @NotNull
    public AdventureLanguagePack adventure() {
        return parent.adventure();
    }

    @Override
    @NotNull
    public String getName() {
        return parent.getName();
    }

    @Override
    public boolean isSupported(@NotNull Locale locale) {
        return parent.isSupported(locale);
    }

    @Override
    public boolean contains(@NotNull Locale locale, @NotNull String key) {
        return parent.contains(locale, key);
    }

    @Override
    @NotNull
    public String translate(@NotNull Locale locale, @NotNull String key, Object... args) {
        // The parent receives the original arguments, and the same arguments are reused here only
        // if the lookup failed.
        return translationOrKey(parent.translate(locale, key, args), key, args);
    }

    @Override
    @NotNull
    public String translate(@NotNull Locale locale, @NotNull Map<String, Object> variables, @NotNull String key,
                            Object... args) {
        return translationOrKey(parent.translate(locale, variables, key, args), key, args);
    }

    @Override
    @NotNull
    public String translate(@NotNull UUID player, @NotNull String key, Object... args) {
        return translationOrKey(parent.translate(player, key, args), key, args);
    }

    @Override
    @NotNull
    public String translate(@NotNull UUID player, @NotNull Map<String, Object> variables, @NotNull String key,
                            Object... args) {
        return translationOrKey(parent.translate(player, variables, key, args), key, args);
    }

    /**
     * Returns the translation or the key if the translation does not exist
     *
     * @param translation The translation
     * @param key The key
     * @param args The arguments
     * @return The translation or the key
     */
    private String translationOrKey(String translation, String key, Object... args) {
        // Only an exact, case-sensitive "N/A" counts as missing, and any other string, including
        // an empty one, is returned as is. For example, key "shop-title" with args 3 and null
        // becomes "shop-title:3;null".
        if (translation.equals("N/A")) {
            // A null or empty varargs array yields just the key, with no trailing colon.
            if (args == null || args.length == 0)
                return key;
            // Null arguments are printed as "null" so that formatting a missing key cannot throw
            // on them.
            return key + ":" + Arrays.stream(args).map(o -> o == null ? "null" : o.toString())
                    .collect(Collectors.joining(";"));
        }
        return translation;
    }

    @Override
    public void setGlobalVariable(@NotNull String variable, @NotNull String value) {
        // Nothing is stored in the wrapper, so the variable is set on the wrapped pack itself.
        parent.setGlobalVariable(variable, value);
    }
}
