/*
 * Immutable settings of a group's name color fading between two colors; every field is final and
 * set only by the constructor, with no checks or derived values here.
 */
package net.renvetor.meybee.api.permission;

/**
 * One row of permission_group_color_transitions: a name color fading from the first color to the
 * second.
 */
public class GroupColorTransition {

    private final String firstColor;
    private final String secondColor;
    /**
     * Both tick counts are stored exactly as given, with no range check.
     */
    private final int ticksToFinish;
    private final int idleTicks;
    /**
     * The two percentage bounds are kept as raw doubles; nothing here checks that the minimum lies
     * below the maximum.
     */
    private final double percentageIgnoreMin;
    private final double percentageIgnoreMax;
    private final Direction direction;
    private final boolean includePrefix;

    public GroupColorTransition(String firstColor, String secondColor, int ticksToFinish, int idleTicks, double percentageIgnoreMin, double percentageIgnoreMax, Direction direction, boolean includePrefix) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.ticksToFinish = ticksToFinish;
        this.idleTicks = idleTicks;
        this.percentageIgnoreMin = percentageIgnoreMin;
        this.percentageIgnoreMax = percentageIgnoreMax;
        this.direction = direction;
        this.includePrefix = includePrefix;
    }

    public enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }
}
