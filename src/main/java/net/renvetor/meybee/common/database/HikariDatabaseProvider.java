/*
 * Turns a folder of properties files into named databases that are built on first lookup.
 * loadDatabases reads the shared connection.properties, merges each database file with an optional
 * template, fills in connection placeholders, and stores one resolver per key. getDatabase later
 * turns a resolver into a cached Database and drops the resolver. A redirect entry resolves by
 * looking up another key through getDatabase. loadDatabases must run before any lookup, and
 * getKnownKeys and getAll report only databases already built.
 */
package net.renvetor.meybee.common.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.database.exception.DatabaseNotFoundException;
import net.renvetor.meybee.api.repository.Dependencies;
import net.renvetor.meybee.api.repository.Dependency;

import org.jetbrains.annotations.NotNull;

@Dependencies(
        value = {
                @Dependency(groupId = "org.slf4j", artifactId = "slf4j-api", version = "1.7.30"),
                @Dependency(groupId = "org.slf4j", artifactId = "slf4j-simple", version = "1.7.30"),
                @Dependency(groupId = "com.zaxxer", artifactId = "HikariCP", version = "4.0.3"),
                @Dependency(groupId = "org.mariadb.jdbc", artifactId = "mariadb-java-client", version = "3.3.2")
        }
)
public class HikariDatabaseProvider implements DatabaseProvider {

    private final File folder;
    // Pending builds by key; loadDatabases fills this and getDatabase removes each key once its
    // database is built.
    private final Map<String, Resolver> resolvers;
    // Databases already built; getKnownKeys and getAll hand out live views of this map.
    private final Map<String, Database> databases;

    public HikariDatabaseProvider(@NotNull File folder) {
        this.folder = folder;
        this.resolvers = new ConcurrentHashMap<>();
        this.databases = new ConcurrentHashMap<>();
    }

    @Override
    @NotNull
    public synchronized Database getDatabase(String key) throws DatabaseNotFoundException {
        Database database = this.databases.get(key);
        if (database == null) {
            // The resolver is removed once its database is built, so each key is built at most
            // once and a failed build is tried again on the next call; later calls, which wait
            // here while it is built, hit the cache. A key with neither a cached database nor a
            // resolver throws.
            final Resolver resolver = this.resolvers.get(key);
            if (resolver == null) {
                throw new DatabaseNotFoundException(key);
            }
            database = resolver.resolve();
            this.databases.put(key, database);
            this.resolvers.remove(key);
        }
        return database;
    }

    @Override
    public void loadDatabases() throws Exception {
        Properties connectionProperties = new Properties();
        File connectionFile = new File(this.folder, "connection.properties");
        if (!connectionFile.exists()) {
            Meybee.getLogger().warning("No connection file found in " + this.folder.getPath() + ", skipping database loading");
            return;
        }
        try (FileInputStream in = new FileInputStream(connectionFile)) {
            connectionProperties.load(in);
        }
        // Skips connection.properties and any other file whose name starts with "connection";
        // listFiles gives null when the folder can't be listed.
        File[] files = this.folder.listFiles((dir, name) -> name.endsWith(".properties") && !name.startsWith("connection"));
        if (files == null) throw new NullPointerException("No database files found");
        File[] templateFiles = new File(this.folder, "templates").listFiles((dir, name) -> name.endsWith(".properties"));
        if (templateFiles == null) throw new NullPointerException("No database template files found");
        Map<String, Properties> templates = this.loadTemplates(templateFiles);
        for (File file : files) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            // The key is the file name up to its first dot, so "main.properties" becomes "main"
            // and "a.b.properties" becomes "a".
            String key = file.getName().split("\\.")[0];
            Properties template = new Properties();
            // A redirect entry keeps only its target key; every other property in that file is
            // ignored.
            if (properties.containsKey("redirect")) {
                String redirectKey = properties.getProperty("redirect");
                this.resolvers.put(key, new OtherDatabaseResolver(redirectKey));
            } else {
                // The "template" entry is removed so it isn't passed on. A name missing from the
                // templates folder makes putAll receive null and throw.
                if (properties.containsKey("template")) template.putAll(templates.get((String) properties.remove("template")));
                // Template values are copied over the file's own, so a template key wins over the
                // same key in the database file.
                for (Object templateKey : template.keySet()) {
                    properties.put(templateKey, template.get(templateKey));
                }
                for (Object connectionKey : connectionProperties.keySet()) {
                    for (Object k : properties.keySet()) {
                        String property = properties.getProperty(k.toString());
                        if (property.contains("${" + connectionKey + "}")) {
                            properties.put(k, property.replace("${" + connectionKey + "}", connectionProperties.getProperty(connectionKey.toString())));
                        }
                    }
                }
                // Only the merged properties are kept; nothing is built until getDatabase asks for
                // this key.
                this.resolvers.put(key, new NewDatabaseResolver(new Entry(properties, key)));
            }
        }
        // The count covers every pending resolver, redirects included.
        Meybee.getLogger().info("Loaded " + this.resolvers.size() + " hikari databases from " + this.folder.getPath());
    }

    @Override
    public Set<String> getKnownKeys() {
        return this.databases.keySet();
    }

    @Override
    public Collection<Database> getAll() {
        return this.databases.values();
    }

    private Map<String, Properties> loadTemplates(File[] templateFiles) throws IOException {
        Map<String, Properties> result = new HashMap<>();
        for (File templateFile : templateFiles) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(templateFile)) {
                properties.load(in);
            }
            // The template name is the file name with ".properties" removed, which is the value a
            // database file's "template" entry must match.
            result.put(templateFile.getName().replace(".properties", ""), properties);
        }
        return result;
    }

    private interface Resolver {
        Database resolve();
    }

    @AllArgsConstructor
    private class OtherDatabaseResolver implements Resolver {

        private final String key;

        @Override
        public Database resolve() {
            // The target is built and cached under its own key, and getDatabase also caches it
            // under the redirecting key, so both keys share one instance.
            return HikariDatabaseProvider.this.getDatabase(this.key);
        }
    }

    @AllArgsConstructor
    private static class NewDatabaseResolver implements Resolver {

        private final Entry entry;

        @Override
        public Database resolve() {
            return new HikariDatabase(this.entry.properties, this.entry.key);
        }
    }

    private record Entry(Properties properties, String key) {
    }
}
