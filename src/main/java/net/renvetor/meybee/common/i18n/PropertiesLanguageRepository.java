/*
 * Builds one language pack from several folders under the parent folder. Each folder holds one
 * properties file per language tag, optional variables*.properties files and an optional
 * replacements.properties. Translations are merged per locale across folders, with later folders
 * overriding the same keys. Replacements from all folders are then applied as regular expressions
 * to every translation, and the variables become the pack's global variables.
 */
package net.renvetor.meybee.common.i18n;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.i18n.LanguagePack;

import org.jetbrains.annotations.NotNull;

public class PropertiesLanguageRepository extends AbstractLanguageRepository {

    public PropertiesLanguageRepository(@NotNull File parentFolder) {
        super(parentFolder);
    }

    @Override
    @NotNull
    public LanguagePack loadPacks_(@NotNull String... names) {
        Map<Locale, Map<String, String>> totalResult = new HashMap<>();
        Map<String, String> totalVariables = new HashMap<>();
        Map<String, String> totalReplacements = new HashMap<>();
        for (String name : names) {
            File file = new File(this.parentFolder, name);
            // Missing folders are reported as a NullPointerException.
            if (!file.exists()) {
                throw new NullPointerException("Folder for language pack not found: " + file.getPath());
            }
            Map<Locale, Map<String, String>> result = new HashMap<>();
            File[] files = file.listFiles((dir, n) -> n.endsWith(".properties"));
            if (files == null) {
                throw new NullPointerException("No translation found for language pack: " + file.getPath());
            }
            Map<String, String> variables = null;
            // load replacements
            Map<String, String> replacements = this.getReplacements(new File(file, "replacements.properties"));
            for (File propertiesFile : files) {
                // Any file starting with "variables" counts. If there are several, the last one
                // listed wins, and listFiles gives no fixed order.
                if (propertiesFile.getName().startsWith("variables")) {
                    variables = this.readProperty(propertiesFile);
                } else if (!propertiesFile.getName().equals("replacements.properties")) {
                    // The locale comes from the name before the first dot, so "de-DE.properties"
                    // gives de-DE. A tag such as "en_US" is not valid BCP 47 and throws.
                    String languageTag = propertiesFile.getName().split("\\.")[0];
                    Locale locale;
                    try {
                        locale = new Locale.Builder().setLanguageTag(languageTag).build();
                    } catch (IllformedLocaleException exception) {
                        throw new RuntimeException("Language tag not found for: " + languageTag + " in: " + file.getPath(), exception);
                    }
                    result.put(locale, this.readProperty(propertiesFile));
                }
            }
            for (Map.Entry<Locale, Map<String, String>> entry : result.entrySet()) {
                // Merges this folder into the total; a key repeated by a later folder replaces the
                // earlier text for that locale.
                totalResult.computeIfAbsent(entry.getKey(), locale -> new HashMap<>()).putAll(entry.getValue());
            }
            // Replacements are pooled across all folders before any are applied, so one folder's
            // replacements also change the other folders' texts.
            totalReplacements.putAll(replacements);
            if (variables != null) {
                totalVariables.putAll(variables);
            }
        }
        totalResult.replaceAll((k, v) -> applyReplacements(v, totalReplacements));
        // The pack name is the folder names joined with commas, e.g. "a,b".
        String name = String.join(",", names);
        LanguagePack languagePack = new DefaultLanguagePack(name, totalResult);
        for (Map.Entry<String, String> entry : totalVariables.entrySet()) {
            languagePack.setGlobalVariable(entry.getKey(), entry.getValue());
        }
        Meybee.getLogger().info("Loaded properties language pack: " + name + " with languages: " + totalResult.keySet().stream().map(Locale::toLanguageTag).collect(Collectors.joining(", ")));
        return languagePack;
    }

    private Map<String, String> readProperty(File file) {
        Properties properties = new Properties();
        try {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while reading translations for: " + file.getPath(), e);
        }
        // Returns a mutable concurrent map because applyReplacements later rewrites its values in
        // place.
        Map<String, String> translations = Maps.newConcurrentMap();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            translations.put(Objects.toString(entry.getKey()).intern(), Objects.toString(entry.getValue()).intern());
        }
        return translations;
    }

    private Map<String, String> applyReplacements(Map<String, String> translations, Map<String, String> replacements) {
        for (String key : translations.keySet()) {
            String value = translations.get(key);
            for (String replacementKey : replacements.keySet()) {
                // The key is a regular expression and the value a replacement string where $
                // refers to groups. For example, prefix=[X] turns "prefix: hi" into "[X]: hi".
                // Replacements run in the map's iteration order, not in file order.
                value = value.replaceAll(replacementKey, replacements.get(replacementKey));
            }
            translations.put(key, value);
        }
        return translations;
    }

    private Map<String, String> getReplacements(File file) {
        if (file.exists()) {
            return this.readProperty(file);
        } else {
            // Without a replacements file, a folder adds no replacements.
            return Collections.emptyMap();
        }
    }
}
