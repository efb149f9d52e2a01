package net.renvetor.meybee.api.util;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This class is useful for creating a color transition between two or more colors.
 */
public final class ColorTransitionHelper {

    /** The transitions are stored in a list. */
    final List<ColorTransition> transitions = new ArrayList<>();

    /**
     * Adds a transition to the list. The transitions are sorted by their stop value.
     * The stop value is a value between 0 and 1.
     */
    public void addTransition(Color color, double stop) {
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(stop >= 0 && stop <= 1, "Stop must be between 0 and 1");

        // Duplicate stops are accepted. The list is re-sorted after every add, so it is always
        // ordered by stop.
        transitions.add(new ColorTransition(color, stop));
        sort();
    }

    /**
     * Returns the color between the two nearest transitions.
     * The exact color is calculated by the progress. The progress is a value between 0 and 1.
     */
    public Color getColor(double progress) {
        // An empty helper fails with IllegalArgumentException rather than returning a default
        // color.
        Preconditions.checkArgument(!transitions.isEmpty(), "No transitions added");
        Preconditions.checkArgument(progress >= 0 && progress <= 1, "Progress must be between 0 and 1");

        // Null here means no stop is at or below progress. For example, with a lowest stop of 0.2
        // and progress 0.1, this throws. Add stops at 0 and 1 to make every progress value valid.
        ColorTransition firstTransition = getNextLowest(progress);
        if (firstTransition == null) {
            throw new NullPointerException("firstTransition is null");
        }

        // Null here means no stop is at or above progress, for example the highest stop is 0.8 and
        // progress is 0.9.
        ColorTransition secondTransition = getNextHighest(progress);
        if (secondTransition == null) {
            throw new NullPointerException("secondTransition is null");
        }

        // Position between the two stops. For example, stops 0.2 and 0.6 with progress 0.5 give
        // 0.3 / 0.4 = 0.75. Equal stops give 0/0, which is NaN.
        double relative = (progress - firstTransition.stop()) / (secondTransition.stop() - firstTransition.stop());

        // Return first Transition Color (also when both transitions share the same stop)
        if (Double.isNaN(relative) || relative <= 0.001 || progress <= 0.001) {
            // Progress within 0.001 of zero, or within 0.1% of the gap past the first stop, also
            // snaps to the first color.
            return firstTransition.color();
        }

        // Each channel is interpolated linearly and truncated by the int cast. For example, red 0
        // to 255 at 0.75 gives 191.25, which becomes 191. Since relative lies in (0, 1], values
        // stay within 0..255. Alpha is not carried over, so the result is opaque.
        int red = (int) (firstTransition.color().getRed()
                + ((secondTransition.color().getRed() - firstTransition.color().getRed()) * relative));

        int green = (int) (firstTransition.color().getGreen()
                + ((secondTransition.color().getGreen() - firstTransition.color().getGreen()) * relative));

        int blue = (int) (firstTransition.color().getBlue()
                + ((secondTransition.color().getBlue() - firstTransition.color().getBlue()) * relative));

        return new Color(red, green, blue);
    }

    /**
     * Returns the nearest transition.
     * The nearest transition is the one with the highest stop value that is lower than or equal to the progress.
     */
    private ColorTransition getNextLowest(double progress) {
        return transitions.stream()
                .filter(transition -> transition.stop() <= progress)
                .max(Comparator.comparingDouble(ColorTransition::stop))
                .orElse(null);
    }

    /**
     * Returns the nearest transition.
     * The nearest transition is the one with the lowest stop value that is higher than or equal to the progress.
     */
    private ColorTransition getNextHighest(double progress) {
        return transitions.stream()
                .filter(transition -> transition.stop() >= progress)
                .min(Comparator.comparingDouble(ColorTransition::stop))
                .orElse(null);
    }

    /**
     * Keeping the order by stop also fixes the order in which the Gson adapter writes transitions.
     */
    private void sort() {
        transitions.sort(Comparator.comparingDouble(ColorTransition::stop));
    }

    public record ColorTransition(Color color, double stop) {
    }
}
