package net.renvetor.meybee.api.user.info;

import java.util.UUID;

import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view of a user's last known state, whether online or not.
 */
public interface OfflineUserData {

	/**
	 * Get the unique id
	 * @return {@link UUID}
	 */
	@NotNull
	UUID getUniqueId();

	/**
	 * Get the last time known name of the user
	 * @return {@link String}
	 */
	@NotNull
	String getLastName();

	/**
	 * Get a formatted name representation for this user.
	 * Usually, use this to display the user to other users.
	 * In a normal case, the format is: §8{@link #getLastName()}
	 * @return {@link String}
	 */
	@NotNull
	String getDisplayName();

	/**
	 * The time stamp of the last time online
	 * @return long
	 */
	long getLastOnlineTime();

	/**
	 * To check if this user data represents an online user
	 * @return boolean if only {@link OfflineUserData} object or {@link OnlineUserData} object
	 */
	boolean isOnline();

	/**
	 * Must not be null: UserDataResponsePacket writes its value and signature unchecked.
	 */
	@NotNull
	PlayerTexture getSkin();

}
