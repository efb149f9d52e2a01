/*
 * Checked exception carrying no message or cause; throwers must declare it.
 */
package net.renvetor.meybee.api.protocol.exception;

public class PacketRegisterException extends Exception {}
