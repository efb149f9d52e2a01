package net.renvetor.meybee.api.user.executor;

import net.renvetor.meybee.api.i18n.LanguagePack;
import net.renvetor.meybee.api.user.User;

/**
 * Acts on a user through the server that user is currently connected to.
 */
public interface OnlineUserExecutor {

	/**
	 * Get the user
	 * @return user
	 */
	User getUser();

	/**
	 * Send a message to the user
	 * @param message The message to send
	 */
	void sendMessage(String message);

	/**
	 * Send the message from the {@link LanguagePack} translated for the user
	 * @param languagePack {@link LanguagePack} The language pack
	 * @param key {@link String} The key to get the translation
	 * @param toFormat The arguments passed to the translation
	 */
	default void sendMessage(LanguagePack languagePack, String key, Object ...toFormat) {
		// Translation is resolved for getUser() before sending, then delivered as a plain message.
		sendMessage(languagePack.translate(getUser(), key, toFormat));
	}
}
