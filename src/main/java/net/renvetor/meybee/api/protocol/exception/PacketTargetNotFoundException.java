/*
 * Checked exception with only the default constructor, so no message or cause.
 */
package net.renvetor.meybee.api.protocol.exception;

public class PacketTargetNotFoundException extends Exception {
}
