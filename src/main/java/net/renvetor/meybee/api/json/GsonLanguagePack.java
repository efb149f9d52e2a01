package net.renvetor.meybee.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.i18n.LanguageRepository;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a LanguagePack only by its name and, on reading, asks the LanguageRepository provider to
 * load the pack of that name, so the JSON holds a reference and the pack's content comes from the
 * repository.
 */
class GsonLanguagePack extends MeybeeGson<LanguagePack> {
    @Override
    public void serialize(LanguagePack value, JsonObject jsonObject, Type type, JsonSerializationContext context) {
        jsonObject.addProperty("name", value.getName());
    }

    @NotNull
    @Override
    public LanguagePack deserialize(JsonObject jsonObject, Type type, JsonDeserializationContext context) throws JsonParseException {
        LanguageRepository languageRepository = getProvider(LanguageRepository.class);
        String name = jsonObject.get("name").getAsString();
        // No not-found check happens here; the result is whatever loadPack returns for the name.
        return languageRepository.loadPack(name);
    }
}
