/*
 * Callback for a scope's previous and new value, with an optional key.
 */
package net.renvetor.meybee.api.user.scope;

import org.jetbrains.annotations.Nullable;

public interface ValueListener<V> {

    @Nullable String getKey();

    void consume(@Nullable V currentValue, @Nullable V newValue);

}
