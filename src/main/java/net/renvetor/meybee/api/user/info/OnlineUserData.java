package net.renvetor.meybee.api.user.info;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OnlineUserData extends OfflineUserData {

	/**
	 * The name of this user on the server
	 * @return the name
	 */
	@NotNull
	String getName();

	/**
	 * The prefix which might be displayed in the tab,
	 * the nametag, or where you want to.
	 * @return The prefix which might be null
	 */
	@Nullable
	String getPrefix();

	/**
	 * You can update the prefix on the runtime of the application.
	 * @param prefix The prefix to set
	 */
	void setPrefix(@Nullable String prefix);

	/**
	 * Get a formatted display name representation for this user.
	 * Usually, use this to display the user to other players.
	 * @return {@link String}
	 */
	@NotNull
	String getDisplayName();

	/**
	 * The current server name the user is on.
	 * The part before the first '-' is the task name, see {@link #getCurrentTaskName()}.
	 * @return {@link String} The server name
	 */
	@Nullable
	String getCurrentServerName();

	@Nullable
	default String getCurrentTaskName() {
		String serverName = this.getCurrentServerName();
		// Takes the text before the first '-': "lobby-1" gives "lobby", "lobby-2-3" gives "lobby",
		// and a name without '-' is returned whole.
		return serverName == null ? null : serverName.split("-")[0];
	}
}
