/*
 * Unchecked exception whose message is the identifier of an unregistered user.
 */
package net.renvetor.meybee.api.user.exception;

public class UserNotRegisteredException extends UserException {

	public UserNotRegisteredException(Object userIdentifier) {
		super(userIdentifier);
	}

}
