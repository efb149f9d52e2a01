package net.renvetor.meybee.api.permission;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a group's color transition, which is null for a group without one.
 */
public class ColorTransitionCalculator {

    @Nullable
    private final GroupColorTransition transition;

    public ColorTransitionCalculator(@Nullable GroupColorTransition transition) {
        this.transition = transition;
    }
}
