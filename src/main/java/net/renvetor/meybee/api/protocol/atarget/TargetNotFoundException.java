/*
 * Unchecked exception with no message or fields of its own.
 */
package net.renvetor.meybee.api.protocol.atarget;

public class TargetNotFoundException extends RuntimeException {
}
