package net.renvetor.meybee.api.user;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.user.exception.UserScopeAlreadyRegisteredException;
import net.renvetor.meybee.api.user.executor.OnlineUserExecutor;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.currency.Wallet;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.nick.NickSettings;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user identified by UUID, holding one UserScope per UserScopeKey; the keys below are shared by
 * all users.
 */
public interface User {

	/* general user settings */

	UserScopeKey<Locale> LANGUAGE_KEY = UserScopeKey.createKey("language", Locale.class).disableOfflineCache();

	/* economy */

	UserScopeKey<Wallet> WALLET_KEY = UserScopeKey.createKey("wallet", Wallet.class).disableOfflineCache();

	/* nick */

	UserScopeKey<String> NAME_KEY = UserScopeKey.createKey("name", String.class);

	UserScopeKey<Nick> NICK_KEY = UserScopeKey.createKey("nick", Nick.class).disableOfflineCache();

	UserScopeKey<NickSettings> NICK_SETTINGS_KEY = UserScopeKey.createKey("nick-settings", NickSettings.class).disableOfflineCache();

	/* texture */

	UserScopeKey<PlayerTexture> TEXTURE_KEY = UserScopeKey.createKey("texture", PlayerTexture.class);

	/* permission */

	UserScopeKey<Group> GROUP_KEY = UserScopeKey.createKey("group", Group.class).disableOfflineCache();

	/**
	 * The uuid of this user
	 * @return {@link UUID}
	 */
	@NotNull
	UUID getUniqueId();

	/**
	 * Load a not yet loaded {@link UserScope} or get an already loaded one
	 * @param userScopeKey {@link UserScopeKey}
	 * @param <V> {@link UserScope}
	 * @return UserScope
	 */
	<V> UserScope<V> getUserScope(@NotNull UserScopeKey<V> userScopeKey);

	/**
	 * Get a currently loaded {@link UserScope} by the key name
	 * @param userScopeName name of the {@link UserScope}
	 * @param <V> {@link UserScope}
	 * @return UserScope
	 */
	<V> UserScope<V> getUserScope(@NotNull String userScopeName);

	/**
	 * A collection of all already loaded {@link UserScope}s
	 * @return {@link Collection}
	 */
	Collection<UserScope> getAllUserScopes();

	/**
	 * If this scope is already {@link #registerUserScope(UserScopeKey)}ed
	 * @param userScopeKey {@link UserScopeKey}
	 * @return boolean
	 */
	boolean hasUserScope(@NotNull UserScopeKey userScopeKey);

	/**
	 * If this scope is already {@link #registerUserScope(UserScopeKey)}ed
	 * @param userScopeKey {@link UserScopeKey}
	 * @return boolean
	 */
	boolean hasUserScope(@NotNull String userScopeKey);

	/**
	 * Add an user scope to this user
	 * @param userScope The scope to add
	 */
	void addUserScope(@NotNull UserScope userScope) throws UserScopeAlreadyRegisteredException;

	/**
	 * Remove a currently present {@link UserScope#getUserScopeKey()} from this User
	 * @param userScopeKey {@link UserScopeKey}
	 */
	void removeUserScope(@NotNull UserScopeKey userScopeKey);

	/**
	 * Creates and registers and returns a new {@link UserScope} represented by the given {@link UserScopeKey}
	 * @param userScopeKey {@link UserScopeKey}
	 * @param <V> {@link UserScope}
	 * @throws UserScopeAlreadyRegisteredException If this scope is already registered
	 * @return The new created {@link UserScope}
	 */
	@NotNull
	<V> UserScope<V> registerUserScope(@NotNull UserScopeKey<V> userScopeKey) throws UserScopeAlreadyRegisteredException;

	/**
	 * Fails with UserScopeAlreadyRegisteredException if the key is already registered. loadFrom
	 * only gets the publisher's type, so the publisher is registered first.
	 */
	@NotNull
	default <V> UserScope<V> registerUserScopeAndLoad(@NotNull UserScopeKey<V> userScopeKey, @NotNull Publisher<V> publisherToLoadFrom) {
		UserScope<V> userScope = this.registerUserScope(userScopeKey);
		userScope.registerPublisher(publisherToLoadFrom);
		userScope.loadFrom(publisherToLoadFrom.getType());
		return userScope;
	}

	/**
	 * Loads name, then group, then texture, one after another, into a single Nick marked real. A
	 * null group fails the returned future when getID() is called.
	 */
	default CompletableFuture<Nick> getRealNick() {
		Nick nick = new Nick();
		nick.setReal(true);
		return getUserScope(NAME_KEY).loadValue().thenCompose(name -> {
			nick.setName(name);
			return getUserScope(GROUP_KEY).loadValue();
		}).thenCompose(group -> {
			nick.setGroupName(group.getID());
			return getUserScope(TEXTURE_KEY).loadValue();
		}).thenApply(texture -> {
			nick.setSkin(texture);
			nick.setUniqueId(getUniqueId());
			return nick;
		});
	}

	/**
	 * Same as getRealNick but stops after the group, so skin and unique id stay unset.
	 */
	default CompletableFuture<Nick> asNick() {
		Nick nick = new Nick();
		nick.setReal(true);
		return getUserScope(NAME_KEY).loadValue().thenCompose(name -> {
			nick.setName(name);
			return getUserScope(GROUP_KEY).loadValue();
		}).thenApply(group -> {
			nick.setGroupName(group.getID());
			return nick;
		});
	}

	/**
	 * The same user, or one allowed by canSeeRealNick, gets the real nick. Everyone else gets the
	 * stored nick, or the real one if none is stored.
	 */
	default CompletableFuture<Nick> getNickFor(@NotNull User other) {
		return canSeeRealNick(other).thenCompose(canSee -> {
			if (canSee || this.equals(other)) {
				return getRealNick();
			}
			return getUserScope(NICK_KEY).loadValue().thenCompose(nick -> {
				if (nick == null) {
					return getRealNick();
				}
				return CompletableFuture.completedFuture(nick);
			});
		});
	}

	/**
	 * Does not wait for a load: an unloaded nick scope counts as not nicked.
	 */
	default boolean isNicked() {
		UserScope<Nick> nickScope = getUserScope(NICK_KEY);
		return nickScope.hasValueLoaded() && nickScope.getValueSyncSilent() != null;
	}

	/**
	 * True when the other user's group is equal to or higher than this user's group. When this
	 * user's group is TEAM, the other user's reveal setting decides instead. The two group loads
	 * run in sequence, and the reference carries the first result into the second stage.
	 */
	default CompletableFuture<Boolean> canSeeRealNick(@NotNull User other) {
		UserScope<Group> myGroupScope = getUserScope(GROUP_KEY);
		UserScope<Group> otherGroupScope = other.getUserScope(GROUP_KEY);
		AtomicReference<Group> myGroupReference = new AtomicReference<>();
		return myGroupScope.loadValue().thenCompose(group -> {
			myGroupReference.set(group);
			return otherGroupScope.loadValue();
		}).thenCompose(otherGroup -> {
			Group myGroup = myGroupReference.get();
			// If either group is missing, the real nick stays hidden.
			if (myGroup == null || otherGroup == null) return CompletableFuture.completedFuture(false);
			boolean higherOrEqual = otherGroup.isThisEqualOrHigher(myGroup);
			// An equal or higher rank is not enough for a TEAM user. The other user must also have
			// revealing turned on.
			if (higherOrEqual && myGroup.getType() == Group.Type.TEAM) {
				return other.getUserScope(NICK_SETTINGS_KEY).loadValue().thenApply(NickSettings::isRevealNickedPlayers);
			}
			return CompletableFuture.completedFuture(higherOrEqual);
		});
	}

	/* API methods */

	/**
	 * If this user is currently connected to the network.
	 * @return {@link CompletableFuture} with the result
	 */
	@NotNull
	CompletableFuture<Boolean> isOnline();

	/**
	 * Get an instance to {@link OnlineUserExecutor} from the respective server, the user is currently connected to
	 * @return {@link CompletableFuture} with the user
	 */
	@NotNull
	CompletableFuture<@Nullable OnlineUserExecutor> onlineUserExecutor();

	/**
	 * Log something
	 * @param category {@link String} The category that describes the log message
	 * @param accessor {@link String} The name of the moderator e.g., who triggered this log
	 */
	void log(@NotNull String category, @Nullable String accessor);
}
