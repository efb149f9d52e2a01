/*
 * Read-only view of a permission group: its identity, weight, prefix variants, color settings and
 * permission check, plus a default comparison by weight.
 */
package net.renvetor.meybee.api.permission;

import org.jetbrains.annotations.NotNull;

/**
 * A permission group of the network, ranked by its weight.
 */
public interface Group {

    @NotNull
    String getID();

    int getWeight();

    @NotNull
    String getName();

    String getPrefix();

    String getRawPrefix();

    String getShortPrefix();

    String getLegacyPrefix();

    char getLegacyColorCode();

    boolean hasPermission(@NotNull String key);

    @NotNull
    String getColor();

    boolean isAddColorToPrefix();

    ColorTransitionCalculator getColorTransitionCalculator();

    Type getType();

    /**
     * A higher weight ranks higher.
     */
    default boolean isThisEqualOrHigher(Group other) {
        // Equal weights count as equal or higher, so two groups of weight 10 each return true
        // against the other.
        return this.getWeight() >= other.getWeight();
    }

    enum Type {
        PLAYER,
        TEAM
    }
}
