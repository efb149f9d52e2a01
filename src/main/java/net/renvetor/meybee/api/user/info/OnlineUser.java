/*
 * Adds to the offline snapshot a prefix that can change after construction and the name of the
 * server the user is on. getName returns the stored last name, and getDisplayName puts the prefix
 * in front of it.
 */
package net.renvetor.meybee.api.user.info;

import java.util.UUID;

import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OnlineUser extends OfflineUser implements OnlineUserData {

	/**
	 * Not final because setPrefix may replace it at runtime; null means no prefix.
	 */
	private String prefix;
	private final String currentServerName;

	public OnlineUser(UUID uniqueId, String lastName, long lastOnlineTime, PlayerTexture skin, String prefix, String currentServerName) {
		super(uniqueId, lastName, lastOnlineTime, skin);
		this.prefix = prefix;
		this.currentServerName = currentServerName;
	}

	@Override
	@NotNull
	public String getName() {
		return this.getLastName();
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public void setPrefix(@Nullable String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getCurrentServerName() {
		return currentServerName;
	}

	@Override
	@NotNull
	public String getDisplayName() {
		// With prefix "[A] " and name "abc" this yields "[A] abc"; a null prefix yields "abc"
		// rather than "nullabc".
		if (getPrefix() != null) {
			return getPrefix() + this.getName();
		} else {
			return this.getName();
		}
	}
}
