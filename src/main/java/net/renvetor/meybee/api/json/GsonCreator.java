/*
 * Lets a config class build its own Gson from the given GsonProvider.
 */
package net.renvetor.meybee.api.json;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;

public interface GsonCreator {

    @NotNull
    Gson createGson(@NotNull GsonProvider provider);
}
