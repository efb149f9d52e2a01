package net.renvetor.meybee.api.protocol;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

/**
 * A buffer together with the registry, for packets that carry other packets or objects.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PacketContext {
  private static final Gson GSON = new Gson();

  private static final int NULL = 0;
  private static final int PACKET = 1;
  private static final int TRANSLATED = 2;
  private static final int JSON = 3;

  private final ByteBuf buf;
  private final PacketRegistry registry;

  public PacketContext(ByteBuf buf, PacketRegistry registry) {
    this.buf = buf;
    this.registry = registry;
  }

  public ByteBuf getBuf() {
    return this.buf;
  }

  public void writeUUID(UUID uuid) {
    Packet.writeUUID(this.buf, uuid);
  }

  public UUID readUUID() {
    return Packet.readUUID(this.buf);
  }

  public void writeInt(int value) {
    this.buf.writeInt(value);
  }

  public int readInt() {
    return this.buf.readInt();
  }

  public void writeBoolean(boolean value) {
    this.buf.writeBoolean(value);
  }

  public boolean readBoolean() {
    return this.buf.readBoolean();
  }

  /**
   * The registry id, then the packet's body; a nested packet carries no target.
   */
  public void writePacket(Packet packet) throws PacketReadWriteException {
    Packet.writeVarInt(this.registry.getPacketId(packet), this.buf);
    packet.write(this);
  }

  public Packet readPacket() throws PacketReadWriteException {
    Packet packet = this.registry.createPacket(Packet.readVarInt(this.buf));
    packet.read(this);
    return packet;
  }

  /**
   * A kind byte, then the packet, or the class name followed by the translator's data or the
   * object as JSON, so the reader gets an object of the same class.
   */
  public void writeObject(Object object) throws PacketReadWriteException {
    if (object == null) {
      this.buf.writeByte(NULL);
    } else if (object instanceof Packet packet) {
      this.buf.writeByte(PACKET);
      this.writePacket(packet);
    } else {
      PacketObjectTranslator translator = this.registry.getTranslator(object.getClass());
      this.buf.writeByte(translator == null ? JSON : TRANSLATED);
      Packet.writeString(this.buf, object.getClass().getName());
      if (translator == null) {
        Packet.writeString(this.buf, GSON.toJson(object));
      } else {
        translator.write(this, object);
      }
    }
  }

  public Object readObject() throws PacketReadWriteException {
    int kind = this.buf.readByte();
    if (kind == NULL) return null;
    if (kind == PACKET) return this.readPacket();
    Class<?> clazz;
    try {
      clazz = Class.forName(Packet.readString(this.buf), true, PacketContext.class.getClassLoader());
    } catch (ClassNotFoundException exception) {
      throw new PacketReadWriteException(exception);
    }
    if (kind == TRANSLATED) return this.registry.getTranslator(clazz).read(this);
    return GSON.fromJson(Packet.readString(this.buf), clazz);
  }
}
