package net.renvetor.meybee.api.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a Group as a reference, {"id": <group id>}, and reads it back by looking that id up in
 * the GroupRepository provider, so only the id is stored and the group must already exist in the
 * repository when the JSON is read.
 */
class GsonGroup extends MeybeeGson<Group> {
    @Override
    public void serialize(Group value, JsonObject jsonObject, Type type, JsonSerializationContext context) {
        jsonObject.addProperty("id", value.getID());
    }

    @NotNull
    @Override
    public Group deserialize(JsonObject jsonObject, Type type, JsonDeserializationContext context) throws JsonParseException {
        GroupRepository groupRepository = getProvider(GroupRepository.class);
        String id = jsonObject.get("id").getAsString();
        // An unknown id fails the whole parse instead of yielding null.
        return groupRepository.getGroupByID(id).orElseThrow(() -> new JsonParseException("Group not found: " + id));
    }
}
