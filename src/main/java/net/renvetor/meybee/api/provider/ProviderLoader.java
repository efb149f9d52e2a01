/*
 * Loads a P from varargs, returning an Optional annotated never null.
 */
package net.renvetor.meybee.api.provider;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface ProviderLoader<P> {
    @NotNull Optional<P> load(Object... args);
}
