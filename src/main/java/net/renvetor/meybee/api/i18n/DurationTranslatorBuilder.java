package net.renvetor.meybee.api.i18n;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.renvetor.meybee.api.Meybee;

/**
 * Builds a duration translator
 */
public class DurationTranslatorBuilder {

    private final LanguagePack languagePack;
    private DurationTranslator.Mode mode;
    private Set<TimeUnit> timeUnits;
    private boolean shortUnitNames;

    private DurationTranslatorBuilder(LanguagePack languagePack) {
        this.languagePack = languagePack;
        // Defaults are all modes' first constant and every TimeUnit, from NANOSECONDS up to DAYS,
        // with long unit names.
        mode = DurationTranslator.Mode.ALL_TIME_UNITS;
        timeUnits = new HashSet<>();
        timeUnits.addAll(Arrays.asList(TimeUnit.values()));
        shortUnitNames = false;
    }

    /**
     * Set wanted time units
     *
     * @param units Time units
     * @return Returns the own object
     */
    public DurationTranslatorBuilder timeUnits(TimeUnit... units) {
        // Starts a fresh set, so the defaults are dropped. Calling this with no units leaves the
        // set empty, and build() then throws.
        timeUnits = new HashSet<>();
        return addTimeUnits(units);
    }

    /**
     * Adds wanted time units
     *
     * @param units Time units
     * @return Returns the own object
     */
    public DurationTranslatorBuilder addTimeUnits(TimeUnit... units) {
        // Backed by a set, so adding a unit twice has no effect.
        timeUnits.addAll(Arrays.asList(units));
        return this;
    }

    /**
     * Removes unwanted time units
     *
     * @param units Time units
     * @return Returns the own object
     */
    public DurationTranslatorBuilder removeTimeUnits(TimeUnit... units) {
        // Removing every unit leaves the set empty, which build() rejects.
        Arrays.asList(units).forEach(timeUnits::remove);
        return this;
    }

    /**
     * Sets short unit names
     *
     * @return Returns the own object
     */
    public DurationTranslatorBuilder useShortUnitNames() {
        return useShortUnitNames(true);
    }

    /**
     * Sets the short unit names property
     *
     * @param value The value
     * @return Returns the own object
     */
    public DurationTranslatorBuilder useShortUnitNames(boolean value) {
        this.shortUnitNames = value;
        return this;
    }

    /**
     * Sets the mode of the translator
     *
     * @param mode The {@link DurationTranslator.Mode}
     * @return Returns the own object
     */
    public DurationTranslatorBuilder mode(DurationTranslator.Mode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Builds the {@link DurationTranslator}
     *
     * @return {@link DurationTranslator}
     */
    public DurationTranslator build() {
        // The translator needs at least one unit to split a duration into.
        if (timeUnits.isEmpty())
            throw new IllegalStateException("Time units may not be empty");
        // Sorted by descending ordinal, so the largest unit comes first, e.g. DAYS, HOURS,
        // MINUTES, SECONDS. The translator depends on this order because it subtracts each unit's
        // share from the remaining time in array order.
        return new DurationTranslatorImpl(languagePack, timeUnits.stream()
                .sorted(Comparator.comparingInt(TimeUnit::ordinal).reversed()).toArray(TimeUnit[]::new), shortUnitNames,
                mode);
    }

    /**
     * Creates a {@link DurationTranslatorBuilder}
     *
     * @param languagePack The {@link LanguagePack}
     * @return Returns a new builder
     */
    public static DurationTranslatorBuilder create(LanguagePack languagePack) {
        return new DurationTranslatorBuilder(languagePack);
    }

    /**
     * Creates a {@link DurationTranslatorBuilder} using the "global" language pack
     *
     * @return Returns a new builder
     */
    public static DurationTranslatorBuilder create() {
        // Needs an initialised Meybee instance with a LanguageRepository provider, and always uses
        // the "global" pack.
        LanguagePack languagePack = Meybee.getInstance().getProvider(LanguageRepository.class).loadPacks("global");
        return create(languagePack);
    }
}
