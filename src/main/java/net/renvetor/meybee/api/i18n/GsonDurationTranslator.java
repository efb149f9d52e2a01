/*
 * Gson adapter that stores a DurationTranslator as a JSON object with three fields: "mode", a
 * "timeUnits" array and "shortUnitNames". Reading rebuilds the translator through
 * DurationTranslatorBuilder.create(), which loads the "global" pack from the LanguageRepository
 * provider, so the Meybee instance must be ready first. The language pack itself is never written
 * to JSON.
 */
package net.renvetor.meybee.api.i18n;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import net.renvetor.meybee.api.json.MeybeeGson;

import org.jetbrains.annotations.Nullable;

/**
 * Gson handler for {@link DurationTranslator}
 */
public class GsonDurationTranslator extends MeybeeGson<DurationTranslator> {

    @Override
    public void serialize(DurationTranslator value, JsonObject jsonObject, Type type,
                          JsonSerializationContext context) {
        // The mode is stored by enum constant name, so renaming a constant makes older JSON
        // unreadable.
        jsonObject.addProperty("mode", value.getMode().name());
        // Time units
        JsonArray timeUnitsArray = new JsonArray(value.getTimeUnits().length);
        for (TimeUnit timeUnit : value.getTimeUnits())
            timeUnitsArray.add(timeUnit.name());
        jsonObject.add("timeUnits", timeUnitsArray);
        // Short unit names
        jsonObject.addProperty("shortUnitNames", value.useShortUnitNames());
    }

    @Override
    @Nullable
    public DurationTranslator deserialize(JsonObject jsonObject, Type type,
                                          JsonDeserializationContext context) throws JsonParseException {
        // A missing "mode" key makes get return null and throws NullPointerException, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        DurationTranslator.Mode mode = DurationTranslator.Mode.valueOf(jsonObject.get("mode").getAsString());
        JsonArray timeUnitsArray = jsonObject.getAsJsonArray("timeUnits");
        TimeUnit[] timeUnits = new TimeUnit[timeUnitsArray.size()];
        int i = 0;
        for (JsonElement timeUnitElement : timeUnitsArray)
            timeUnits[i++] = TimeUnit.valueOf(timeUnitElement.getAsString());
        boolean shortUnitNames = jsonObject.get("shortUnitNames").getAsBoolean();
        // timeUnits() clears the builder's default of every TimeUnit, so only the listed units
        // remain.
        return DurationTranslatorBuilder.create().mode(mode).timeUnits(timeUnits).useShortUnitNames(shortUnitNames).build();
    }
}
