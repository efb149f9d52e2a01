package net.renvetor.meybee.api.i18n;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Translates durations into viewable message
 */
public interface DurationTranslator {

    /**
     * Translates a duration to platform independent translation
     *
     * @param player The player
     * @param millis The duration
     * @return Returns a translated duration
     */
    String translate(UUID player, long millis);

    /**
     * Getter for mode
     *
     * @return {@link Mode}
     */
    Mode getMode();

    /**
     * Getter for time units
     *
     * @return Time units
     */
    TimeUnit[] getTimeUnits();

    /**
     * Checks if short unit names are being used
     *
     * @return Returns true if short unit names are being used
     */

    boolean useShortUnitNames();

    /**
     * The mode of the translation
     */
    enum Mode {

        /**
         * Take all time units
         */
        ALL_TIME_UNITS,

        /**
         * Take all time units except empty ones
         */
        ALL_TIME_UNITS_CUT_EMPTY,

        /**
         * Take the longest time unit
         */
        LONGEST_TIME_UNIT,

        /**
         * Take the longest time unit with next longest time unit
         */
        LONGEST_TIME_UNIT_WITH_NEXT_LOWER
    }

}
