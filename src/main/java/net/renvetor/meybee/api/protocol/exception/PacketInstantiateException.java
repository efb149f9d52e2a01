/*
 * Unchecked subtype of PacketReadWriteException, so any handler catching that type also catches
 * this; constructors forward arguments unchanged.
 */
package net.renvetor.meybee.api.protocol.exception;

public class PacketInstantiateException extends PacketReadWriteException {

  public PacketInstantiateException(Throwable cause) {
    super(cause);
  }

  public PacketInstantiateException(String message) {
    super(message);
  }

  public PacketInstantiateException(String message, Throwable cause) {
    super(message, cause);
  }

}
