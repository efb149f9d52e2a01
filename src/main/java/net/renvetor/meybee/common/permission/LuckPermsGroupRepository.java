/*
 * Merges this plugin's own database groups with the groups LuckPerms has loaded, adding one
 * combined group per matching LuckPerms group to totalGroups. The constructor starts both loads
 * and returns at once, so totalGroups fills later on whichever thread completes the futures.
 */
package net.renvetor.meybee.common.permission;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;

public class LuckPermsGroupRepository extends CommonGroupRepository {

    private final LuckPerms api;


    public LuckPermsGroupRepository(Database database) {
        super(database);
        this.api = LuckPermsProvider.get();

        // thenAcceptBoth waits for both the database groups and LuckPerms' loadAllGroups; the
        // second result is ignored.
        loadGroupsFromDatabase().thenAcceptBoth(api.getGroupManager().loadAllGroups(), (permissionGroups, unused) -> {
            Meybee.getLogger().info("Loading " + permissionGroups.size() + " own groups and "
                    + api.getGroupManager().getLoadedGroups().size() + " LuckPerms groups");
            for (Group loadedGroup : api.getGroupManager().getLoadedGroups()) {

                for (net.renvetor.meybee.api.permission.Group group : permissionGroups) {
                    // A LuckPerms group matches an own group when its name equals either the own
                    // group's id or its name; the first match wins, and unmatched groups on either
                    // side are left out.
                    if (group.getID().equals(loadedGroup.getName()) || group.getName().equals(loadedGroup.getName())) {
                        totalGroups.add(new LuckPermsGroup(group, loadedGroup.getCachedData().getPermissionData().getPermissionMap()));
                        break;
                    }
                }
            }

            Meybee.getLogger().info("Loaded and combined " + totalGroups.size() + " groups");
        }).exceptionally((throwable) -> {
            throwable.printStackTrace();
            return null;
        });
    }
}
