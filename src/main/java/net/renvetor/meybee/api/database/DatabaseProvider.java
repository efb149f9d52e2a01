/*
 * Looks up Database handles by string key. It also loads them all and exposes the known keys and
 * handles.
 */
package net.renvetor.meybee.api.database;

import java.util.Collection;
import java.util.Set;

import net.renvetor.meybee.api.database.exception.DatabaseNotFoundException;

import org.jetbrains.annotations.NotNull;

public interface DatabaseProvider {

    @NotNull
    Database getDatabase(String key) throws DatabaseNotFoundException;

    void loadDatabases() throws Exception;

    Set<String> getKnownKeys();

    Collection<Database> getAll();
}
