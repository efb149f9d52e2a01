/*
 * Holds one group row as immutable fields, with equality and hash code based only on the id.
 * hasPermission always answers false here, so only subclasses with a permission source grant
 * anything.
 */
package net.renvetor.meybee.common.permission;

import com.google.common.base.Objects;

import net.renvetor.meybee.api.permission.ColorTransitionCalculator;
import net.renvetor.meybee.api.permission.Group;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseGroup implements Group {

    private final String id;
    private final int weight;
    private final String name;
    private final String prefix;
    private final String rawPrefix;
    private final String shortPrefix;
    private final String legacyPrefix;
    private final char legacyColorCode;
    private final String color;
    private final boolean addColorToPrefix;
    private final ColorTransitionCalculator colorTransitionCalculator;
    private final Type type;

    public DatabaseGroup(String id, int weight, String name, String prefix, String rawPrefix, String shortPrefix, String legacyPrefix, char legacyColorCode, String color, boolean addColorToPrefix, ColorTransitionCalculator colorTransitionCalculator, Type type) {
        this.id = id;
        this.weight = weight;
        this.name = name;
        this.prefix = prefix;
        this.rawPrefix = rawPrefix;
        this.shortPrefix = shortPrefix;
        this.legacyPrefix = legacyPrefix;
        this.legacyColorCode = legacyColorCode;
        this.color = color;
        this.addColorToPrefix = addColorToPrefix;
        this.colorTransitionCalculator = colorTransitionCalculator;
        this.type = type;
    }


    @Override
    @NotNull
    public String getID() {
        return id;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @Override
    @Nullable
    public String getRawPrefix() {
        return rawPrefix;
    }

    @Override
    @NotNull
    public String getShortPrefix() {
        return shortPrefix;
    }

    @Override
    @NotNull
    public String getLegacyPrefix() {
        return legacyPrefix;
    }

    @Override
    public char getLegacyColorCode() {
        return legacyColorCode;
    }

    @Override
    public boolean hasPermission(@NotNull String key) {
        // Always false; LuckPermsGroup overrides this with its permission map.
        return false;
    }

    @Override
    @NotNull
    public String getColor() {
        return color;
    }

    @Override
    public boolean isAddColorToPrefix() {
        return addColorToPrefix;
    }

    @Override
    @NotNull
    public ColorTransitionCalculator getColorTransitionCalculator() {
        return colorTransitionCalculator;
    }

    @Override
    @NotNull
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a LuckPermsGroup never equals a plain
        // DatabaseGroup, even when both have the same id.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseGroup that = (DatabaseGroup) o;
        // Only id is compared, so two groups with the same id but different names or prefixes are
        // equal.
        return Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only id, which keeps it consistent with equals.
        return Objects.hashCode(id);
    }
}
