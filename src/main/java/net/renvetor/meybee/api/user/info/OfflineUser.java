/*
 * Snapshot of a user's UUID, last known name, last online time and skin, with fields set once in
 * the constructor and built by UserDataResponsePacket when decoding. Identity rests on the UUID
 * alone. Subclasses change the display name or add online-only fields.
 */
package net.renvetor.meybee.api.user.info;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.UUID;

import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.jetbrains.annotations.NotNull;

public class OfflineUser implements OfflineUserData {

	private final UUID uniqueId;
	private final String lastName;
	private final long lastOnlineTime;
	private final PlayerTexture skin;

	public OfflineUser(UUID uniqueId, String lastName, long lastOnlineTime, PlayerTexture skin) {
		this.uniqueId = uniqueId;
		this.lastName = lastName;
		this.lastOnlineTime = lastOnlineTime;
		this.skin = skin;
	}

	@Override
	@NotNull
	public UUID getUniqueId() {
		return uniqueId;
	}

	@Override
	@NotNull
	public String getLastName() {
		return lastName;
	}

	@Override
	@NotNull
	public String getDisplayName() {
		// Prepends the section-sign code §8 described on OfflineUserData; the stored name itself
		// is left unchanged.
		return "\u00a78" + lastName;
	}

	@Override
	public long getLastOnlineTime() {
		return lastOnlineTime;
	}

	@Override
	public boolean isOnline() {
		// True only when the runtime object is a subclass that also implements OnlineUserData,
		// such as OnlineUser; a plain OfflineUser always answers false.
		return this instanceof OnlineUserData;
	}

	@Override
	public @NotNull PlayerTexture getSkin() {
		return skin;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an OfflineUser and an OnlineUser with the same
		// UUID are not equal, which keeps equals symmetric across the subclasses.
		if (o == null || getClass() != o.getClass()) return false;
		OfflineUser that = (OfflineUser) o;
		return Objects.equal(getUniqueId(), that.getUniqueId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getUniqueId());
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("uniqueId", uniqueId)
				.add("lastName", lastName)
				.add("lastOnlineTime", lastOnlineTime)
				.add("skin", skin)
				.toString();
	}

}
