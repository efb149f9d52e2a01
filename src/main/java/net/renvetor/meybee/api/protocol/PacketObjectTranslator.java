package net.renvetor.meybee.api.protocol;

import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

/**
 * Writes and reads objects of one exact class inside a {@link PacketContext}.
 */
public interface PacketObjectTranslator<T> {
  void write(PacketContext ctx, T value) throws PacketReadWriteException;

  T read(PacketContext ctx) throws PacketReadWriteException;

  /**
   * Marks a type that crosses the wire through a registered translator.
   */
  interface Translatable {
  }
}
