package net.renvetor.meybee.api.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class parses different time inputs.
 */
public final class TimeInputParser {

    /**
     * Maps a unit character to its length in milliseconds.
     */
    private final Map<Character, Long> timeMapping;

    /**
     * The given map is stored as is and is modified by later addUnit calls.
     */
    public TimeInputParser(Map<Character, Long> timeMapping) {
        this.timeMapping = timeMapping;
    }

    public TimeInputParser() {
        this.timeMapping = new HashMap<>();
    }

    /**
     * Lookups are case-sensitive: 'm' means minutes and 'M' means 30 days. Calling addUnit again
     * for a unit overwrites it.
     */
    public TimeInputParser defaultMapping() {
        return this.addUnit('s', TimeUnit.SECONDS.toMillis(1))
                .addUnit('m', TimeUnit.MINUTES.toMillis(1))
                .addUnit('h', TimeUnit.HOURS.toMillis(1))
                .addUnit('d', TimeUnit.DAYS.toMillis(1))
                .addUnit('w', TimeUnit.DAYS.toMillis(7))
                .addUnit('M', TimeUnit.DAYS.toMillis(30))
                .addUnit('y', TimeUnit.DAYS.toMillis(365));
    }

    public TimeInputParser addUnit(char unit, long time) {
        this.timeMapping.put(unit, time);
        return this;
    }

    /**
     * Parses a string into a long based on the time mapping.
     *
     * @param input the input to parse.
     * @return the time in milliseconds.
     * @throws NumberFormatException if the input is not parsable.
     */
    public long parse(String input) throws NumberFormatException {
        // Characters that are not units collect as the number for the next unit. For example,
        // "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000. Trailing digits with no unit are
        // ignored, and empty input returns 0. A leading sign such as "-5m" is accepted.
        long result = 0;
        StringBuilder timeBuilder = new StringBuilder();

        for (char c : input.toCharArray()) {
            Long mappedTime = this.timeMapping.get(c);

            if (mappedTime == null) {
                timeBuilder.append(c);
                continue;
            }

            // Only reached when a digit has itself been mapped as a unit.
            if (Character.isDigit(c)) {
                throw new NumberFormatException("Invalid character in time input: " + c);
            }

            // A unit with nothing before it, or a space such as in "1h 30m", makes parseLong
            // throw. Overflow wraps silently.
            result += (Long.parseLong(timeBuilder.toString()) * mappedTime);
            timeBuilder = new StringBuilder();
        }

        return result;
    }
}
