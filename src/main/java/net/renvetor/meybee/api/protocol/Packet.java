package net.renvetor.meybee.api.protocol;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

/**
 * A message of the protocol. A packet overrides one of the two write/read pairs: the ByteBuf pair
 * for plain fields, or the PacketContext pair for nested packets and objects. The context pair
 * hands its buffer to the ByteBuf pair, so the pipeline always calls the context pair.
 */
public abstract class Packet {
  private PacketTarget target;

  protected Packet() {
  }

  /**
   * Packets that return true are dropped instead of queued while the client is disconnected.
   */
  public boolean ignoreBacklog() {
    return false;
  }

  public void write(ByteBuf buf) throws PacketReadWriteException {
  }

  public void read(ByteBuf buf) throws PacketReadWriteException {
  }

  public void write(PacketContext ctx) throws PacketReadWriteException {
    this.write(ctx.getBuf());
  }

  public void read(PacketContext ctx) throws PacketReadWriteException {
    this.read(ctx.getBuf());
  }

  public PacketTarget getTarget() {
    return this.target;
  }

  public Packet target(PacketTarget target) {
    this.target = target;
    return this;
  }

  /**
   * Length plus one as a varint, so 0 stands for null, then the UTF-8 bytes.
   */
  protected static void writeString(ByteBuf buf, String value) {
    if (value == null) {
      writeVarInt(0, buf);
      return;
    }
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeVarInt(bytes.length + 1, buf);
    buf.writeBytes(bytes);
  }

  protected static String readString(ByteBuf buf) {
    int length = readVarInt(buf) - 1;
    return length < 0 ? null : buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
  }

  protected static void writeUUID(ByteBuf buf, UUID uuid) {
    buf.writeLong(uuid.getMostSignificantBits());
    buf.writeLong(uuid.getLeastSignificantBits());
  }

  protected static UUID readUUID(ByteBuf buf) {
    return new UUID(buf.readLong(), buf.readLong());
  }

  /**
   * Unsigned, so a negative int takes five bytes.
   */
  protected static void writeVarInt(int value, ByteBuf buf) {
    writeVarLong(value & 0xFFFFFFFFL, buf);
  }

  protected static int readVarInt(ByteBuf buf) {
    return (int) readVarLong(buf);
  }

  /**
   * Seven bits a byte, lowest first; the high bit marks that another byte follows.
   */
  protected static void writeVarLong(long value, ByteBuf buf) {
    while ((value & ~0x7FL) != 0) {
      buf.writeByte((int) (value & 0x7F) | 0x80);
      value >>>= 7;
    }
    buf.writeByte((int) value);
  }

  protected static long readVarLong(ByteBuf buf) {
    long value = 0;
    int shift = 0;
    byte b;
    do {
      if (shift >= 70) throw new PacketReadWriteException("VarLong is too long");
      b = buf.readByte();
      value |= (long) (b & 0x7F) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return value;
  }

  protected static <T> void writeList(ByteBuf buf, List<T> list, Codec<T> codec) {
    writeVarInt(list.size(), buf);
    for (T element : list) {
      codec.write(buf, element);
    }
  }

  protected static <T> List<T> readList(ByteBuf buf, Codec<T> codec) {
    int size = readVarInt(buf);
    List<T> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(codec.read(buf));
    }
    return list;
  }

  /**
   * Writes and reads one list element.
   */
  public interface Codec<T> {
    void write(ByteBuf buf, T value);

    T read(ByteBuf buf);
  }

  public static class Strings implements Codec<String> {
    @Override
    public void write(ByteBuf buf, String value) {
      writeString(buf, value);
    }

    @Override
    public String read(ByteBuf buf) {
      return readString(buf);
    }
  }
}
