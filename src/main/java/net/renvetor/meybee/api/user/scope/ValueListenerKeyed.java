/*
 * Base for value listeners that carry a key, which listener sets use to find, replace or remove
 * them.
 */
package net.renvetor.meybee.api.user.scope;

import com.google.common.base.Objects;

import org.jetbrains.annotations.Nullable;

public abstract class ValueListenerKeyed<V> implements ValueListener<V> {

    private final String key;

    public ValueListenerKeyed(String key) {
        this.key = key;
    }

    @Override
    public @Nullable String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueListenerKeyed<?> that = (ValueListenerKeyed<?>) o;
        // A null key on either side counts as a match; otherwise keys must be equal, and the
        // classes must always be identical.
        return this.key == null || that.getKey() == null || Objects.equal(getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        // By class alone, since a null key makes instances with different keys equal.
        return getClass().hashCode();
    }
}
