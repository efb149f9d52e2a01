/*
 * Unchecked exception for a scope already present on a user; its message is the user key, a space,
 * then the scope key's getKey() value, e.g. "<user> wallet".
 */
package net.renvetor.meybee.api.user.exception;

import net.renvetor.meybee.api.user.scope.UserScopeKey;

public class UserScopeAlreadyRegisteredException extends UserException {

	public UserScopeAlreadyRegisteredException(UserScopeKey userScopeKey, Object userKey) {
		super(userKey + " " + userScopeKey.getKey(), userKey);
	}
}
