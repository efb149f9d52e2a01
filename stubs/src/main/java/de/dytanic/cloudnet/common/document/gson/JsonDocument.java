// Stand-in for the CloudNet v3 JsonDocument: a JSON object on Gson.
package de.dytanic.cloudnet.common.document.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Set;

public class JsonDocument {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final JsonObject object;

    public JsonDocument() {
        this(new JsonObject());
    }

    private JsonDocument(JsonElement element) {
        this.object = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    public static JsonDocument newDocument(Object value) {
        return new JsonDocument(GSON.toJsonTree(value));
    }

    public static JsonDocument newDocument(String json) {
        return new JsonDocument(JsonParser.parseString(json));
    }

    public JsonDocument append(String key, Object value) {
        this.object.add(key, value instanceof JsonDocument document ? document.object : GSON.toJsonTree(value));
        return this;
    }

    public boolean contains(String key) {
        return this.object.has(key);
    }

    public Set<String> keys() {
        return this.object.keySet();
    }

    public String getString(String key) {
        JsonElement element = this.object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * A missing key throws a NullPointerException here, whereas CloudNet's JsonDocument gives 0.
     */
    public int getInt(String key) {
        return this.object.get(key).getAsInt();
    }

    public JsonDocument getDocument(String key) {
        JsonElement element = this.object.get(key);
        return element == null || !element.isJsonObject() ? null : new JsonDocument(element);
    }

    public JsonElement get(String key) {
        return this.object.get(key);
    }

    public <T> T get(String key, Class<T> clazz) {
        return this.get(key, GSON, clazz);
    }

    public <T> T get(String key, Type type) {
        return this.get(key, GSON, type);
    }

    public <T> T get(String key, Gson gson, Type type) {
        return gson.fromJson(this.object.get(key), type);
    }

    public <T> T toInstanceOf(Type type) {
        return GSON.fromJson(this.object, type);
    }

    public String toJson() {
        return GSON.toJson(this.object);
    }

    @Override
    public String toString() {
        return this.toJson();
    }
}
