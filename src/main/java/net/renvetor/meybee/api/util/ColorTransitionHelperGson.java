/*
 * Converts a ColorTransitionHelper to and from JSON of the shape {"transitions": [{"color":
 * "#RRGGBB", "stop": number}, ...]}. Deserializing rebuilds the helper through addTransition, so
 * each stop is range-checked and the list re-sorted. Serializing reads the helper's
 * package-private transitions list directly, in its stored order.
 */
package net.renvetor.meybee.api.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.awt.Color;
import java.lang.reflect.Type;

public class ColorTransitionHelperGson implements JsonSerializer<ColorTransitionHelper>, JsonDeserializer<ColorTransitionHelper> {
    @Override
    public ColorTransitionHelper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject baseObject = json.getAsJsonObject();
        // A missing "transitions" member gives null here, and the loop below then throws
        // NullPointerException.
        JsonArray gsonTransitions = baseObject.getAsJsonArray("transitions");

        ColorTransitionHelper helper = new ColorTransitionHelper();
        for (JsonElement gsonTransition : gsonTransitions) {
            JsonObject object = gsonTransition.getAsJsonObject();
            // Color.decode accepts forms such as "#FF8800" or "0xFF8800"; text it cannot parse
            // throws NumberFormatException.
            Color color = Color.decode(object.get("color").getAsString());
            double stop = object.get("stop").getAsDouble();
            // addTransition throws IllegalArgumentException for a stop outside 0 to 1.
            helper.addTransition(color, stop);
        }
        return helper;
    }

    @Override
    public JsonElement serialize(ColorTransitionHelper src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray transitions = new JsonArray();
        for (ColorTransitionHelper.ColorTransition transition : src.transitions) {
            JsonObject object = new JsonObject();
            Color color = transition.color();
            String colorHex = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
            object.addProperty("color", colorHex);
            object.addProperty("stop", transition.stop());
            transitions.add(object);
        }

        JsonObject object = new JsonObject();
        object.add("transitions", transitions);

        return object;
    }
}
