package net.renvetor.meybee.api.i18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Translates time units into nice messages
 */
public class DurationTranslatorImpl implements DurationTranslator {

    private final LanguagePack languagePack;
    private final TimeUnit[] timeUnits;
    private final boolean shortUnitNames;
    private final Mode mode;

    /**
     * Package-private so only the builder creates instances. timeUnits must be non-empty and
     * sorted from largest to smallest unit.
     */
    DurationTranslatorImpl(LanguagePack languagePack, TimeUnit[] timeUnits, boolean shortUnitNames, Mode mode) {
        this.languagePack = languagePack;
        this.timeUnits = timeUnits;
        this.shortUnitNames = shortUnitNames;
        this.mode = mode;
    }

    @Override
    public String translate(UUID player, long millis) {
        // Zero and negative durations are rejected instead of being rendered as an empty or "less
        // than" text.
        if (millis <= 0L)
            throw new IllegalArgumentException("Duration left must be greater than 0");
        // Total duration split into segments
        Map<TimeUnit, Long> unitDurations = new HashMap<>();
        // Handle each time unit
        for (TimeUnit timeUnit : timeUnits) {
            // convert truncates, so each unit takes whole units and the rest carries down.
            // Example: 90061000 ms with DAYS, HOURS, MINUTES, SECONDS gives 1, 1, 1, 1. Time below
            // the smallest unit is dropped.
            long unitTime = timeUnit.convert(millis, TimeUnit.MILLISECONDS);
            millis -= timeUnit.toMillis(unitTime);
            unitDurations.put(timeUnit, unitTime);
        }
        // String segments
        List<String> translatedUnits = new ArrayList<>();
        // Extract corresponding units
        switch (mode) {
            case ALL_TIME_UNITS -> {
                for (TimeUnit timeUnit : timeUnits) {
                    translatedUnits.add(translateUnit(player, timeUnit, unitDurations.get(timeUnit)));
                }
            }
            // If every unit is zero, for example 500 ms with only SECONDS, the list stays empty
            // and the result is an empty string.
            case ALL_TIME_UNITS_CUT_EMPTY -> {
                for (TimeUnit timeUnit : timeUnits) {
                    Long time = unitDurations.get(timeUnit);
                    if (time == null || time <= 0L)
                        continue;
                    translatedUnits.add(translateUnit(player, timeUnit, time));
                }
            }
            case LONGEST_TIME_UNIT -> {
                // Each lower unit holds less than one of the unit above it, so the entry with the
                // most milliseconds is the highest non-zero unit.
                Map.Entry<TimeUnit, Long> longestTime = getLongestTime(unitDurations);
                if (longestTime == null)
                    throw new IllegalStateException("Mode is " + mode + " but longest time is null. Input: " + millis);
                translatedUnits.add(translateUnit(player, longestTime.getKey(), longestTime.getValue()));
            }
            case LONGEST_TIME_UNIT_WITH_NEXT_LOWER -> {
                Map.Entry<TimeUnit, Long> longestTime = getLongestTime(unitDurations);
                if (longestTime == null)
                    throw new IllegalStateException("Mode is " + mode + " but longest time is null. Input: " + millis);
                translatedUnits.add(translateUnit(player, longestTime.getKey(), longestTime.getValue()));
                // Drop the longest unit to find the next lower one; none is added when no other
                // unit is left or every other one is zero.
                unitDurations.remove(longestTime.getKey());
                Map.Entry<TimeUnit, Long> secondLongestTime = unitDurations.isEmpty() ? null : getLongestTime(unitDurations);
                if (secondLongestTime != null && secondLongestTime.getValue() > 0L)
                    translatedUnits.add(translateUnit(player, secondLongestTime.getKey(), secondLongestTime.getValue()));
            }
            default -> {
                // Nothing
            }
        }
        // Separator translation
        String separatorComma = languagePack.translate(player, "duration-translator-separator-comma");
        // Return if short names
        if (shortUnitNames)
            return String.join(separatorComma, translatedUnits);
        // Return with "and"
        String separatorAnd = languagePack.translate(player, "duration-translator-separator-and");
        // Joins as "a, b and c". One item is returned as is, and an empty list gives "".
        return translatedUnits.stream()
                .collect(Collectors.collectingAndThen(Collectors.toList(),
                        joiningLastDelimiter(separatorComma, separatorAnd)));
    }

    /**
     * Compares entries by their length in milliseconds, not by unit size. Null and zero values are
     * skipped.
     */
    private Map.Entry<TimeUnit, Long> getLongestTime(Map<TimeUnit, Long> units) {
        Map.Entry<TimeUnit, Long> longestEntry = null;
        for (Map.Entry<TimeUnit, Long> entry : units.entrySet()) {
            if (entry.getValue() == null || entry.getValue() == 0L)
                continue;
            long timeMillis = entry.getKey().toMillis(entry.getValue());
            if (longestEntry == null || timeMillis > longestEntry.getKey().toMillis(longestEntry.getValue()))
                longestEntry = entry;
        }
        if (longestEntry == null) {
            // Reached only when every value is null or zero. The smallest unit is taken, and
            // NullPointerException is thrown for an empty map.
            Map.Entry<TimeUnit, Long> preferedEntry = units.entrySet().stream().min(Comparator
                            .comparingInt(value -> value.getKey().ordinal()))
                    .orElseThrow(() -> new NullPointerException("No prefered entry found in " + units));
            // -1 makes translateUnit choose the less-than key.
            return Map.entry(preferedEntry.getKey(), -1L);
        }
        return longestEntry;
    }

    /**
     * Translates a unit
     *
     * @param player The player
     * @param unit The unit
     * @param time The time
     * @return Returns a translated unit
     */
    private String translateUnit(UUID player, TimeUnit unit, Long time) {
        // Keys are built from the enum name, e.g. "duration-translator-unit-HOURS-short". Zero or
        // negative counts use the "less-than" variants, with the count still passed as an
        // argument.
        if (time > 0L) {
            if (shortUnitNames)
                return languagePack.translate(player, "duration-translator-unit-" + unit.name() + "-short", time);
            return languagePack.translate(player, "duration-translator-unit-" + unit.name(), time);
        }
        if (shortUnitNames)
            return languagePack.translate(player, "duration-translator-unit-less-than-" + unit.name() + "-short", time);
        return languagePack.translate(player, "duration-translator-unit-less-than-" + unit.name(), time);
    }

    /**
     * Getter for mode
     *
     * @return {@link Mode}
     */
    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * Getter for time units
     *
     * @return Time units
     */
    @Override
    public TimeUnit[] getTimeUnits() {
        // Returns the internal array itself, so changing it changes later translations.
        return timeUnits;
    }

    /**
     * Checks if short unit names are being used
     *
     * @return Returns true if short unit names are being used
     */
    @Override
    public boolean useShortUnitNames() {
        return shortUnitNames;
    }

    private static Function<List<String>, String> joiningLastDelimiter(String delimiter, String lastDelimiter) {
        return list -> {
            int last = list.size() - 1;
            if (last < 1) {
                return String.join(delimiter, list);
            } else {
                // For [a, b, c], "a" and "b" are joined with the comma separator, then "c" is
                // added after the "and" separator.
                return String.join(lastDelimiter, String.join(delimiter, list.subList(0, last)), list.get(last));
            }
        };
    }

}
