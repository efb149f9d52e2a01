/*
 * Loads permission groups and their color transitions from the database for subclasses, and
 * answers lookups from the shared totalGroups list that subclasses fill. loadGroupsFromDatabase
 * runs on the database executor and returns a future, so subclasses must add to totalGroups once
 * that future completes. Until then, every getter sees an empty list.
 */
package net.renvetor.meybee.common.permission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.permission.ColorTransitionCalculator;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupColorTransition;
import net.renvetor.meybee.api.permission.GroupRepository;

import org.jetbrains.annotations.NotNull;

public abstract class CommonGroupRepository implements GroupRepository {

    private final Database database;
    /**
     * Starts empty and is filled only by subclasses; every lookup below scans this list in
     * insertion order.
     */
    protected final List<Group> totalGroups;

    public CommonGroupRepository(Database database) {
        this.database = database;
        this.totalGroups = new ArrayList<>();
    }

    /**
     * Reads all groups and their color transitions on the database executor. The future completes
     * with every group row read, or fails with the error, such as an SQLException or a row value
     * that can't be read.
     */
    protected CompletableFuture<Collection<Group>> loadGroupsFromDatabase() {
        // The future is completed by hand because the work runs on the database's executor rather
        // than through supplyAsync.
        CompletableFuture<Collection<Group>> future = new CompletableFuture<>();

        this.database.getExecutor().execute(() -> {
            List<Group> groups = new ArrayList<>();
            try (
                    Connection connection = this.database.getConnection();
                    PreparedStatement select = connection.prepareStatement("SELECT * FROM permission_groups;");
                    ResultSet resultSet = select.executeQuery();
                    PreparedStatement selectColorTransitionStatement = connection.prepareStatement("SELECT * FROM permission_group_color_transitions;");
                    ResultSet colorTransitionsResultSet = selectColorTransitionStatement.executeQuery();
            ) {

                // Transitions are read before the groups and keyed by group_id, so each group row
                // can look up its calculator; if a group_id appears twice, the later row replaces
                // the earlier one.
                Map<String, ColorTransitionCalculator> colorTransitions = new HashMap<>();

                while (colorTransitionsResultSet.next()) {
                    String id = colorTransitionsResultSet.getString("group_id");
                    int ticksToFinish = colorTransitionsResultSet.getInt("ticks_to_finish");
                    int idleTicks = colorTransitionsResultSet.getInt("idle_ticks");
                    double percentageIgnoreMin = colorTransitionsResultSet.getDouble("percentage_ignore_min");
                    double percentageIgnoreMax = colorTransitionsResultSet.getDouble("percentage_ignore_max");
                    // valueOf throws IllegalArgumentException for an unknown direction name; the
                    // catch below turns that into a failed future.
                    GroupColorTransition.Direction direction = GroupColorTransition.Direction.valueOf(colorTransitionsResultSet.getString("direction"));
                    boolean includePrefix = colorTransitionsResultSet.getBoolean("include_prefix");
                    GroupColorTransition groupColorTransition = new GroupColorTransition(
                            colorTransitionsResultSet.getString("first_color"), colorTransitionsResultSet.getString("second_color"), ticksToFinish,
                            idleTicks, percentageIgnoreMin, percentageIgnoreMax, direction, includePrefix);
                    colorTransitions.put(id, new ColorTransitionCalculator(groupColorTransition));
                }

                while (resultSet.next()) {
                    String id = resultSet.getString("id");
                    int weight = resultSet.getInt("weight");
                    String name = resultSet.getString("name");
                    String prefix = resultSet.getString("prefix");
                    String rawPrefix = resultSet.getString("raw_prefix");
                    String shortPrefix = resultSet.getString("short_prefix");
                    String legacyPrefix = resultSet.getString("legacy_prefix");
                    // A null or empty legacy_color_code throws a RuntimeException here, which
                    // fails the whole load rather than skipping the row.
                    char legacyColor = resultSet.getString("legacy_color_code").charAt(0);
                    String color = resultSet.getString("color");
                    boolean addColorToPrefix = resultSet.getBoolean("add_color_to_prefix");
                    Group.Type groupType = Group.Type.valueOf(resultSet.getString("type"));

                    // A group with no transition row still gets a calculator that wraps null, so
                    // every group built here has a calculator object.
                    if (!colorTransitions.containsKey(id)) {
                        colorTransitions.put(id, new ColorTransitionCalculator(null));
                    }

                    groups.add(new DatabaseGroup(id, weight, name, prefix, rawPrefix, shortPrefix,
                            legacyPrefix, legacyColor, color, addColorToPrefix, colorTransitions.get(id), groupType));
                }

            } catch (SQLException | RuntimeException exception) {
                // Any failure ends the task without completing normally, so callers never receive
                // a partial list.
                future.completeExceptionally(exception);
                return;
            }

            // Runs only after try-with-resources has closed the result sets, statements and
            // connection.
            future.complete(groups);
        });

        return future;
    }

    @Override
    @NotNull
    public List<Group> getTotalGroups() {
        // Read-only view backed by the live list, so groups added later by a subclass show up
        // through it.
        return Collections.unmodifiableList(totalGroups);
    }

    @Override
    @NotNull
    public Optional<Group> getGroupByID(@NotNull String id) {
        // Linear scan with exact, case-sensitive comparison; if IDs repeat, the group added first
        // wins.
        return totalGroups.stream().filter(permissionGroup -> permissionGroup.getID().equals(id)).findFirst();
    }

    @Override
    @NotNull
    public Optional<Group> getGroupByName(@NotNull String name) {
        // Same scan as by ID, but on the name; the match is exact and case-sensitive.
        return totalGroups.stream().filter(permissionGroup -> permissionGroup.getName().equals(name)).findFirst();
    }
}
