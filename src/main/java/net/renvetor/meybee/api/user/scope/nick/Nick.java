/*
 * Describes a player identity for display: unique id, name, group name, skin texture and a flag
 * for whether it is real. The display name uses a forced name when one is set; otherwise it
 * prefixes the group's color. The group is found through the GroupRepository provider from Meybee,
 * looked up by id first and then by name. Equality and hashing use only the unique id, so nicks
 * with the same id but different names are equal. All fields are mutable through setters.
 */
package net.renvetor.meybee.api.user.scope.nick;

import com.google.common.base.Objects;

import java.util.UUID;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public final class Nick {

    private UUID uniqueId;

    private String name;

    private String groupName;

    private PlayerTexture skin;

    /**
     * Whether this nick represents a
     * real player or an actual nick.
     */
    private boolean real;

    private String forcedDisplayName;

    /**
     * Values are stored as given, with no checks.
     */
    public Nick(UUID uniqueId, String name, String groupName, PlayerTexture skin, boolean real) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.groupName = groupName;
        this.skin = skin;
        this.real = real;
    }

    public Nick(UUID uniqueId, String name, String groupName, PlayerTexture skin) {
        this(uniqueId, name, groupName, skin, false);
    }

    /**
     * Leaves every reference field null and real false.
     */
    public Nick() {

    }

    /**
     * A forced name wins; otherwise the group's color is prefixed to the name, or the name stands
     * alone when getGroup finds no group.
     */
    public String getDisplayName() {
        if (forcedDisplayName != null) {
            return forcedDisplayName;
        }
        Group group = this.getGroup();
        return group == null ? this.getName() : group.getColor() + this.getName();
    }

    /**
     * Passing null clears the forced name, so getDisplayName falls back to the group lookup again.
     */
    public void forceDisplayName(String forcedDisplayName) {
        this.forcedDisplayName = forcedDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Nick nick = (Nick) o;
        // Hash-based collections rely on the unique id staying the same while a nick is stored in
        // them, since setUniqueId can change it.
        return Objects.equal(this.getUniqueId(), nick.getUniqueId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getUniqueId());
    }

    @Override
    public String toString() {
        return "Nick{" +
                "uniqueId=" + uniqueId +
                ", name='" + name + '\'' +
                ", groupName='" + groupName + '\'' +
                ", skin=" + skin +
                ", real=" + real +
                '}';
    }

    /**
     * Unlike toString, this leaves out the skin and the real flag.
     */
    public String toMinimalString() {
        return "Nick{" +
                "uniqueId=" + uniqueId +
                ", name='" + name + '\'' +
                ", groupName='" + groupName +
                '}';
    }

    public boolean isReal() {
        return real;
    }

    public void setReal(boolean real) {
        this.real = real;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Group getGroup() {
        GroupRepository groupRepository = Meybee.getInstance().getProvider(GroupRepository.class);
        // orElseGet runs the name lookup only when the id lookup is empty; if neither matches, the
        // result is null.
        return groupRepository.getGroupByID(this.groupName)
                .orElseGet(() -> groupRepository.getGroupByName(this.groupName).orElse(null));
    }

    public PlayerTexture getSkin() {
        return this.skin;
    }

    public void setSkin(PlayerTexture skin) {
        this.skin = skin;
    }

}
