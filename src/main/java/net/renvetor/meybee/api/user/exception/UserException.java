/*
 * Base of the unchecked user exceptions, holding the affected user's key for getUserKey next to
 * the usual message and cause.
 */
package net.renvetor.meybee.api.user.exception;

import java.util.Objects;

public abstract class UserException extends RuntimeException {

	private final Object userKey;

	/**
	 * The message is the key's string form, or "null" when the key is null.
	 */
	public UserException(Object userKey) {
		super(Objects.toString(userKey));
		this.userKey = userKey;
	}

	public UserException(String message, Object userKey) {
		super(message);
		this.userKey = userKey;
	}

	public UserException(String message, Throwable cause, Object userKey) {
		super(message, cause);
		this.userKey = userKey;
	}

	public UserException(Throwable cause, Object userKey) {
		super(Objects.toString(userKey), cause);
		this.userKey = userKey;
	}

	public Object getUserKey() {
		return userKey;
	}
}
