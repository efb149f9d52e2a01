/*
 * Looks up permission groups: all of them, or one by id or name as an Optional.
 */
package net.renvetor.meybee.api.permission;

import java.util.List;
import java.util.Optional;

public interface GroupRepository {

    List<Group> getTotalGroups();

    Optional<Group> getGroupByID(String id);

    Optional<Group> getGroupByName(String name);
}
