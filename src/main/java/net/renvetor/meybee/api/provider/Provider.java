/*
 * Declares hasArgs, a boolean check taking any number of arguments.
 */
package net.renvetor.meybee.api.provider;

public interface Provider {
    boolean hasArgs(Object... args);
}
