package net.renvetor.meybee.api.user.info;

import java.util.UUID;

import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.jetbrains.annotations.NotNull;

/**
 * Use this user data class to represent a user with a prefix.
 * The prefix is put in front of the last name in the display name
 */
public class OfflineUserWithPrefix extends OfflineUser {

	/**
	 * Replaces the §8 code of OfflineUser rather than adding to it.
	 */
	private final String prefix;

	public OfflineUserWithPrefix(UUID uniqueId, String lastName, long lastOnlineTime, PlayerTexture skin, @NotNull String prefix) {
		super(uniqueId, lastName, lastOnlineTime, skin);
		this.prefix = prefix;
	}

	/**
	 * Copies only the base fields. An online parent becomes an entry whose isOnline() is false,
	 * and its prefix and server are dropped.
	 */
	public OfflineUserWithPrefix(OfflineUserData parent, @NotNull String prefix) {
		this(parent.getUniqueId(), parent.getLastName(), parent.getLastOnlineTime(), parent.getSkin(), prefix);
	}

	@NotNull
	@Override
	public String getDisplayName() {
		// Example: prefix "[A] " and last name "Bob" give "[A] Bob".
		return prefix + this.getLastName();
	}
}
