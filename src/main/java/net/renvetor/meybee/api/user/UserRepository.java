package net.renvetor.meybee.api.user;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.user.exception.UserAlreadyRegisteredException;
import net.renvetor.meybee.api.user.exception.UserNotRegisteredException;
import net.renvetor.meybee.api.user.info.OfflineUserData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of users keyed by UUID.
 */
public interface UserRepository {

	boolean isUserRegistered(@NotNull UUID uniqueId);

	/**
	 * Get an user by its {@link UUID}
	 * @param uniqueId {@link UUID} The uuid
	 * @return {@link User}
	 * @throws UserNotRegisteredException if the user is not registered
	 */
	@NotNull
	User getUser(@NotNull UUID uniqueId) throws UserNotRegisteredException;

	/**
	 * Get an offline user
	 * @param uniqueId {@link UUID} The uuid
	 * @return {@link User}
	 */
	@NotNull
	User getOfflineUser(@NotNull UUID uniqueId);

	/**
	 * Try to get a user by its {@link UUID}
	 * @param uniqueId {@link UUID} The uuid
	 * @return {@link User} if the user is registered otherwise null
	 */
	@Nullable
	User tryGetUser(@NotNull UUID uniqueId);

	/**
	 * Register an user to the system
	 * @param uniqueId {@link UUID}
	 * @throws UserAlreadyRegisteredException If this user was already registered
	 * @return the new now registered {@link User}
	 */
	@NotNull
	User registerUser(@NotNull UUID uniqueId) throws UserAlreadyRegisteredException;

	/**
	 * Unregister an user from the system
	 * @param uniqueId {@link UUID}
	 * @return if the user was registered, the user instance is being returned, else null
	 */
	@Nullable
	User unregisterUser(@NotNull UUID uniqueId);

	/**
	 * This method searches for users by the given name
	 * @param name {@link String} the name
	 * @return {@link CompletableFuture} with the result
	 */
	@NotNull
	CompletableFuture<@NotNull List<User>> findUsers(@NotNull String name);

	/**
	 * A collection of all currently loaded {@link User}s
	 * @return {@link Collection}
	 */
	@NotNull
	Collection<User> getOnlineUsers();

	/**
	 * A collection of all already loaded {@link User}s
	 * @return {@link Collection}
	 */
	@NotNull
	Collection<User> getTotalUsers();


	/**
	 * Sent by ordinal in UserDataRequestPacket, so reordering or inserting constants changes the
	 * meaning of requests between peers.
	 */
	enum PrefixVisibility {
		NONE,
		FOR_ONLINE,
		ALL
	}

	/**
	 * Called with no uuids, this passes an empty array. The result can be wrapped in a
	 * UserDataCollection to look entries up by UUID.
	 */
	@NotNull
	CompletableFuture<@NotNull OfflineUserData[]> getOnlineOrOfflineUserData(PrefixVisibility prefixVisibility, UUID... uuids);
}
