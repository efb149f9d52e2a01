package net.renvetor.meybee.api.i18n;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the root folder for language packs
 */
public interface LanguageRepository {

    /**
     * Load a single language
     *
     * @param name The name of the language
     * @return Returns a {@link LanguagePack} with the wanted name
     * @throws LanguagePackNotFoundException Throws an exception if the name can not be found in the repository
     */
    @NotNull
    LanguagePack loadPack(@NotNull String name);

    /**
     * Load multiple language
     *
     * @param names The names of the arguments
     * @return Returns a {@link LanguagePack} with the wanted names
     * @throws LanguagePackNotFoundException Throws an exception if the names can not be found in the repository
     */
    @NotNull
    LanguagePack loadPacks(@NotNull String... names);

    /**
     * Load multiple language recursively.
     *
     * e.g. loadPacksRecursively("a", "b"); --> a, a.b, b
     *
     * @param names the names of the languages
     * @return Returns a {@link LanguagePack} with the wanted names
     * @throws LanguagePackNotFoundException Throws an exception if the names can not be found in the repository
     */
    @NotNull
    LanguagePack loadPacksRecursively(@NotNull String... names);

    /**
     * Getter for default locale
     *
     * @return Returns the stored default {@link Locale}
     */
    @NotNull
    Locale getDefaultLocale();

    /**
     * Getter for unknown translated message
     *
     * @return Returns the placeholder for unknown messages
     */
    @NotNull
    String getUnknownMessage();
}
