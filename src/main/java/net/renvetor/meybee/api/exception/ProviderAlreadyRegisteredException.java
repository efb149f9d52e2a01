/*
 * Unchecked, so callers of registerProvider need no throws clause.
 */
package net.renvetor.meybee.api.exception;

public class ProviderAlreadyRegisteredException extends RuntimeException {

    public ProviderAlreadyRegisteredException(String message) {
        super(message);
    }
}
