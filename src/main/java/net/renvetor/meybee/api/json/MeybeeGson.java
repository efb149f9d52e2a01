/*
 * Base for Gson adapters whose JSON form is always an object: the Gson-facing serialize creates an
 * empty JsonObject for the subclass to fill, and the Gson-facing deserialize converts the element
 * to a JsonObject before handing it on. getProvider gives subclasses access to services registered
 * with Meybee, which the reference-style adapters use to resolve stored keys.
 */
package net.renvetor.meybee.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.renvetor.meybee.api.Meybee;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MeybeeGson<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    public <P> P getProvider(@NotNull Class<P> clazz, Object... args) {
        return Meybee.getInstance().getProvider(clazz, args);
    }


    @Override
    public JsonElement serialize(T t, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        serialize(t, jsonObject, type, jsonSerializationContext);
        return jsonObject;
    }

    public abstract void serialize(T t, JsonObject jsonObject, Type type, JsonSerializationContext jsonSerializationContext);

    @Override
    public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, such
        // as a bare string or array.
        return deserialize(jsonElement.getAsJsonObject(), type, jsonDeserializationContext);
    }

    public abstract @Nullable T deserialize(JsonObject jsonObject, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException;
}
