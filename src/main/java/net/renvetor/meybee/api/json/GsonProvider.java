/*
 * Builds the Gson used for config files and loads, creates and saves those files. A list of
 * builder consumers, seeded in the constructor with adapters for User, Group, LanguagePack,
 * DurationTranslator and ColorTransitionHelper, is applied to every builder createBuilder makes,
 * so consumers registered later affect only Gsons created afterwards. preLoadConfigs scans a
 * package for @Config classes and sends each through preLoadAndGetConfig, which writes a default
 * file if needed, reads the file and registers the result as a Meybee provider.
 */
package net.renvetor.meybee.api.json;

import com.google.common.base.Charsets;
import com.google.common.reflect.ClassPath;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.i18n.DurationTranslator;
import net.renvetor.meybee.api.i18n.GsonDurationTranslator;
import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.util.ColorTransitionHelper;
import net.renvetor.meybee.api.util.ColorTransitionHelperGson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GsonProvider {

    /**
     * Applied in insertion order to each new builder; nothing is ever removed.
     */
    private final List<Consumer<GsonBuilder>> builderConsumers = new ArrayList<>();

    public GsonProvider() {
        registerConsumer(gsonBuilder -> gsonBuilder.registerTypeAdapter(User.class, new GsonUser()));
        registerConsumer(gsonBuilder -> gsonBuilder.registerTypeAdapter(Group.class, new GsonGroup()));
        registerConsumer(gsonBuilder -> gsonBuilder.registerTypeAdapter(LanguagePack.class, new GsonLanguagePack()));
        registerConsumer(gsonBuilder -> gsonBuilder.registerTypeAdapter(DurationTranslator.class, new GsonDurationTranslator()));
        registerConsumer(gsonBuilder -> gsonBuilder.registerTypeAdapter(ColorTransitionHelper.class, new ColorTransitionHelperGson()));
    }

    public void preLoadConfigs(Class<?> clazz, String path) {
        try {
            // Scans path and its subpackages on the caller class's loader; Class.forName with
            // initialize true runs the static initializers of every top-level class found,
            // annotated or not.
            for (ClassPath.ClassInfo classInfo : ClassPath.from(clazz.getClassLoader()).getTopLevelClassesRecursive(path)) {
                Class<?> annotatedClass = Class.forName(classInfo.getName(), true, clazz.getClassLoader());
                if (annotatedClass.isAnnotationPresent(Config.class)) {
                    preLoadConfig(annotatedClass);
                }
            }
        } catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Any failure stops the scan at that class and is rethrown unchecked.
            throw new RuntimeException("Error preloading configs in " + path, e);
        }
    }
    public <T> void preLoadConfig(Class<T> annotatedClass) throws IOException, InstantiationException, IllegalAccessException {
        preLoadAndGetConfig(annotatedClass);
    }

    public <T> T preLoadAndGetConfig(Class<T> annotatedClass) throws IOException, InstantiationException, IllegalAccessException {
        Config config = annotatedClass.getAnnotation(Config.class);
        Meybee.getLogger().info("Preloading config: " + annotatedClass.getName() + " from: " + config.filePath());
        File file = new File(getFilePath(config));
        Gson gson;

        // This instance only decides the Gson and, for a missing file, supplies the defaults that
        // are written; the returned config is a fresh object parsed from the file.
        Object obj = annotatedClass.newInstance();
        if (obj instanceof GsonCreator creator) {
            gson = creator.createGson(this);
        }else gson = createGson();
        boolean defaults = false;
        // Defaults are written only when the file is absent; if it is absent and the class is not
        // a DefaultConfig, loadConfig below throws FileNotFoundException.
        if (!file.exists() && obj instanceof DefaultConfig defaultConfig) {
            Meybee.getLogger().info("Creating default config for: " + annotatedClass.getName());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            file.createNewFile();
            defaultConfig.setDefaultValues();
            saveConfig(file, gson, obj);
            defaults = true;
        }

        // Reading back even right after writing defaults means the registered object is what this
        // Gson parses from disk.
        T loadedConfig = loadConfig(file, gson, annotatedClass);
        
        Meybee.getInstance().registerProvider(annotatedClass,loadedConfig);

        Meybee.getLogger().info("Preloaded config: " + annotatedClass.getName() + (defaults ? " (default)" : ""));
        return loadedConfig;
    }

    private String getFilePath(Config config) {
        String filePath = config.filePath();
        if (filePath.startsWith("*/")) filePath = "meybee/config/" + filePath.substring(2);
        if (!filePath.endsWith(".json")) filePath = filePath + ".json";
        return filePath;
    }

    public void registerConsumer(@NotNull Consumer<GsonBuilder> consumer) {
        builderConsumers.add(consumer);
    }


    public @NotNull GsonBuilder createBuilder() {
        // Nulls are written so every field appears in the file; @ConfigName replaces a key and
        // fields annotated @ConfigIgnored are skipped in both directions.
        GsonBuilder builder = new GsonBuilder()
                .serializeNulls()
                .setPrettyPrinting()
                .setFieldNamingStrategy(field -> field.isAnnotationPresent(ConfigName.class) ? field.getAnnotation(ConfigName.class).value() : field.getName())
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                        for (Annotation annotation : fieldAttributes.getAnnotations()) {
                            if (annotation.annotationType().equals(ConfigIgnored.class)) return true;
                        }

                        return false;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                });

        // Registered consumers run after the base settings, so they may add adapters or change
        // those settings.
        for (Consumer<GsonBuilder> builderConsumer : this.builderConsumers) {
            builderConsumer.accept(builder);
        }

        return builder;
    }

    public @NotNull Gson createGson() {
        return createBuilder().create();
    }

    public @NotNull <T> T loadConfig(@NotNull File file, @Nullable Gson gson, @NotNull Class<T> type) throws FileNotFoundException {
        // A null Gson means a fresh one from createGson, carrying all consumers registered so far.
        if (gson == null) gson = createGson();

        return gson.fromJson(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), type);
    }


    public @NotNull <T> T loadConfig(@NotNull File file, @Nullable Gson gson, @NotNull Type type) throws FileNotFoundException {
        if (gson == null) gson = createGson();

        return gson.fromJson(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), type);
    }

    public @NotNull <T> T loadConfig(@NotNull File file, @NotNull Class<T> type) throws FileNotFoundException {
        return loadConfig(file, null, type);
    }

    public void saveConfig(@NotNull File file, @Nullable Gson gson, @NotNull Object config) throws IOException {
        if (gson == null) gson = createGson();

        // Serializing to a string before opening the file means a serialization error leaves the
        // existing file untouched, as FileOutputStream truncates it on open.
        String json = gson.toJson(config);

        try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8)) {
            fileWriter.write(json);
        }
    }
}
