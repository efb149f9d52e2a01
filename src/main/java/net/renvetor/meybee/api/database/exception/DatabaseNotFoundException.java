/*
 * Unchecked, so callers of getDatabase need no throws clause.
 */
package net.renvetor.meybee.api.database.exception;

public class DatabaseNotFoundException extends RuntimeException {

    public DatabaseNotFoundException(String message) {
        super(message);
    }
}
