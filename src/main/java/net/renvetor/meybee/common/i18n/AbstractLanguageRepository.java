/*
 * Caches language packs by the exact list of pack names and leaves building them to subclasses
 * through loadPacks_. loadPacksRecursively expands folder names into every nested subfolder path
 * before loading them as one pack. The default locale is de-DE, and "N/A" is the unknown-message
 * text.
 */
package net.renvetor.meybee.common.i18n;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.i18n.LanguageRepository;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractLanguageRepository implements LanguageRepository {

    /**
     * Array keys hash by identity, so loadPacks finds entries by scanning with Arrays.equals.
     * Order matters, so {"a","b"} and {"b","a"} are cached separately.
     */
    private final Map<String[], LanguagePack> cachedLanguagePacks;
    protected final File parentFolder;

    public AbstractLanguageRepository(@NotNull File parentFolder) {
        this.cachedLanguagePacks = Maps.newConcurrentMap();
        this.parentFolder = parentFolder;
    }

    @NotNull
    @Override
    public LanguagePack loadPack(@NotNull String name) {
        return this.loadPacks(name);
    }

    @Override
    @NotNull
    public LanguagePack loadPacks(@NotNull String... names) {
        for (String[] key : this.cachedLanguagePacks.keySet()) {
            if (Arrays.equals(key, names)) {
                return this.cachedLanguagePacks.get(key);
            }
        }
        Meybee.getLogger().info("Loading language packs: " + Arrays.toString(names));
        LanguagePack languagePack = this.loadPacks_(names);
        // The caller's array itself becomes the cache key.
        this.cachedLanguagePacks.put(names, languagePack);
        return languagePack;
    }

    @Override
    @NotNull
    public LanguagePack loadPacksRecursively(@NotNull String... names) {
        Set<String> keys = new HashSet<>();
        for (String name : names) {
            String prefix = "";
            // The prefix is the name's parent path, so "lang/core" gives prefix "lang" and the key
            // "lang/core". A name without a slash gives an empty prefix and a key such as "/core".
            String[] slashSplit = name.split("/");
            if (slashSplit.length > 1) {
                String[] split = Arrays.copyOf(slashSplit, slashSplit.length - 1);
                prefix = String.join("/", split);
            }
            this.visitFile(prefix, new File(this.parentFolder, name), keys);
        }
        return this.loadPacks(keys.toArray(String[]::new));
    }

    private void visitFile(String prefix, File file, Set<String> keys) {
        if (!file.isDirectory()) {
            return;
        }
        // A path already in the set isn't walked again. Files are skipped, so only directories and
        // their nested subdirectories become keys, e.g. "lang/core/sub".
        if (keys.add(prefix + "/" + file.getName())) {
            for (File listFile : Objects.requireNonNull(file.listFiles(File::isDirectory))) {
                this.visitFile(prefix + "/" + file.getName(), listFile, keys);
            }
        }
    }

    @NotNull
    public abstract LanguagePack loadPacks_(@NotNull String... names);

    @Override
    @NotNull
    public Locale getDefaultLocale() {
        return Locale.forLanguageTag("de-DE");
    }

    @Override
    @NotNull
    public String getUnknownMessage() {
        return "N/A";
    }
}
