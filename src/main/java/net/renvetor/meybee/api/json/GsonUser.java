package net.renvetor.meybee.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.UUID;

import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a User as {"uniqueId": <UUID string>} and, when reading, parses the UUID and fetches the
 * offline user for it from the UserRepository provider.
 */
class GsonUser extends MeybeeGson<User> {

    @Override
    public void serialize(User value, JsonObject jsonObject, Type type, JsonSerializationContext context) {
        jsonObject.addProperty("uniqueId", value.getUniqueId().toString());
    }

    @NotNull
    @Override
    public User deserialize(JsonObject jsonObject, Type type, JsonDeserializationContext context) throws JsonParseException {
        UserRepository userRepository = getProvider(UserRepository.class);
        // UUID.fromString throws IllegalArgumentException on a malformed string, and that
        // exception is not wrapped as a JsonParseException.
        UUID uniqueId = UUID.fromString(jsonObject.get("uniqueId").getAsString());
        return userRepository.getOfflineUser(uniqueId);
    }
}
