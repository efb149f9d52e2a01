/*
 * Extends a database group with a map of permission keys to booleans taken from LuckPerms, and
 * grants a key only when the map holds true for it.
 */
package net.renvetor.meybee.common.permission;

import java.util.Map;

import net.renvetor.meybee.api.permission.ColorTransitionCalculator;
import net.renvetor.meybee.api.permission.Group;

import org.jetbrains.annotations.NotNull;

public class LuckPermsGroup extends DatabaseGroup {

    private final Map<String, Boolean> permissions;

    public LuckPermsGroup(String id, int weight, String name, String prefix, String rawPrefix, String shortPrefix, String legacyPrefix, char legacyColorCode, String color, boolean addColorToPrefix, ColorTransitionCalculator colorTransitionCalculator, Type type, Map<String, Boolean> permissions) {
        super(id, weight, name, prefix, rawPrefix, shortPrefix, legacyPrefix, legacyColorCode, color, addColorToPrefix, colorTransitionCalculator, type);
        // The map is stored as given rather than copied.
        this.permissions = permissions;
    }

    /**
     * Copies every field of an existing Group through its getters, so any Group implementation can
     * be upgraded with permissions.
     */
    public LuckPermsGroup(Group databaseGroup, Map<String, Boolean> permissions) {
        this(databaseGroup.getID(), databaseGroup.getWeight(), databaseGroup.getName(), databaseGroup.getPrefix(), databaseGroup.getRawPrefix(), databaseGroup.getShortPrefix(), databaseGroup.getLegacyPrefix(), databaseGroup.getLegacyColorCode(), databaseGroup.getColor(), databaseGroup.isAddColorToPrefix(), databaseGroup.getColorTransitionCalculator(), databaseGroup.getType(), permissions);
    }

    @Override
    public boolean hasPermission(@NotNull String key) {
        // A missing key, a false value or a null value all yield false; Boolean.TRUE.equals avoids
        // unboxing a null.
        return Boolean.TRUE.equals(permissions.get(key));
    }
}
