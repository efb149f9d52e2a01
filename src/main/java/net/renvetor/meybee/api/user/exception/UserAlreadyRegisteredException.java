/*
 * Unchecked exception carrying the key of a user that is already registered.
 */
package net.renvetor.meybee.api.user.exception;

public class UserAlreadyRegisteredException extends UserException {
	public UserAlreadyRegisteredException(Object userKey) {
		super(userKey);
	}
}
