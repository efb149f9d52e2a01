/*
 * Unchecked error raised when a provider lookup by class and arguments fails.
 */
package net.renvetor.meybee.api.exception;

import java.util.Arrays;

public class ProviderNotRegisteredException extends RuntimeException {

    public ProviderNotRegisteredException(String message) {
        super(message);
    }

    public ProviderNotRegisteredException(Class<?> clazz, Object... args) {
        // Example: String.class with args 1 and "a" gives "class=java.lang.String & args=[1, a]".
        super("class=" + clazz.getName() + " & args=" + Arrays.toString(args));
    }
}
