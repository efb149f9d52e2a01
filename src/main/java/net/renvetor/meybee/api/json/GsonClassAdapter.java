/*
 * Deserializes JSON objects into a chosen subclass of T and builds each one by reflection.
 * deserialize takes the class from a fixed type given at construction, else a fully qualified name
 * under "class", else a short key under "type" looked up among the names added by registerType.
 * createObject then calls a constructor whose first two parameters are the JsonObject and the
 * deserialization context, and fills any further parameters from Meybee's providers. Reflection
 * and lookup failures are rethrown as JsonParseException carrying the identifier that was tried.
 */
package net.renvetor.meybee.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.renvetor.meybee.api.Meybee;

public class GsonClassAdapter<T> implements JsonDeserializer<T> {

    /**
     * Short keys from the "type" property mapped to classes; filled only through registerType, and
     * a repeated key replaces the earlier class.
     */
    private final Map<String, Class<? extends T>> typeMapping = new HashMap<>();
    /**
     * When set, every object becomes this class and the "class" and "type" properties are never
     * read.
     */
    private Class<? extends T> type;

    public GsonClassAdapter(Class<T> type) {
        this.type = type;
    }
    public GsonClassAdapter() {}

    @Override
    public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // Stays "?" in error messages when the class came from the fixed type.
        String identifier = "?";
        try {
            Class<? extends T> clazz;
            if (this.type != null) {
                clazz = this.type;
            }else if (jsonObject.has("class")) {
                identifier = jsonObject.get("class").getAsString();
                clazz = (Class<? extends T>) Class.forName(identifier);
            } else {
                identifier = jsonObject.get("type").getAsString();
                clazz = typeMapping.get(identifier);
            }

            if (clazz == null) throw new JsonParseException("No class found for " + identifier);
            return createObject(clazz, jsonObject, jsonDeserializationContext);
        } catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new JsonParseException("Error deserializing class for " + identifier, e);
        } catch (NoSuchMethodException e) {
            throw new JsonParseException("Error deserializing class for " + identifier + " cause the constructor for (JsonObject, JsonDeserializationContext) wasn't found" , e);
        }
    }

    private T createObject(Class<? extends T> clazz, JsonObject configuration, JsonDeserializationContext deserializationContext) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // The first constructor, in reflection's order, that starts with (JsonObject,
        // JsonDeserializationContext) is invoked; the loop ends there, so later matching overloads
        // are not tried.
        for (Constructor<?> declaredConstructor : clazz.getDeclaredConstructors()) {
            if (declaredConstructor.getParameterCount() >= 2) {
                Class<?>[] parameterTypes = declaredConstructor.getParameterTypes();
                if (JsonObject.class.equals(parameterTypes[0]) && JsonDeserializationContext.class.equals(parameterTypes[1])) {
                    if (declaredConstructor.getParameterCount() > 2) {
                        Object[] args = new Object[parameterTypes.length];
                        args[0] = configuration;
                        args[1] = deserializationContext;
                        // Example: a constructor (JsonObject, JsonDeserializationContext,
                        // GroupRepository) gets the repository from Meybee.findProvider, and an
                        // absent provider aborts with a JsonParseException naming that parameter
                        // type.
                        for (int i = 2; i < parameterTypes.length; i++) {
                            Class<?> parameterType = parameterTypes[i];
                            args[i] = Meybee.getInstance().findProvider(parameterType).orElseThrow(() -> new JsonParseException("Parameter type " + parameterType.getName() + " isn't provided yet"));
                        }
                        return (T) declaredConstructor.newInstance(args);
                    }else {
                        return (T) declaredConstructor.newInstance(configuration, deserializationContext);
                    }
                }
            }
        }
        throw new JsonParseException("No valid constructor found");
    }

    public GsonClassAdapter<T> registerType(String type, Class<? extends T> clazz) {
        typeMapping.put(type, clazz);
        return this;
    }

}
