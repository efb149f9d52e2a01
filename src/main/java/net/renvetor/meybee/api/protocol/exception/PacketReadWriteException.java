/*
 * Unchecked exception, since it extends RuntimeException, so throwers need no throws clause; each
 * constructor forwards its arguments unchanged.
 */
package net.renvetor.meybee.api.protocol.exception;

public class PacketReadWriteException extends RuntimeException {
  public PacketReadWriteException(String message) {
    super(message);
  }

  public PacketReadWriteException(String message, Throwable cause) {
    super(message, cause);
  }

  public PacketReadWriteException(Throwable cause) {
    super(cause);
  }
}
