/*
 * Describes where a packet is sent: a Type plus an optional string value, such as a server name, a
 * group or a player UUID string. Static factories build each kind, with value null for DIRECT and
 * ALL. The wire form is the enum ordinal as an int, followed by the string.
 */
package net.renvetor.meybee.api.protocol.atarget;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class PacketTarget extends Packet {
  private Type type;
  private String value;

  /**
   * Fills the fields straight from the buffer, using the same layout that write produces.
   */
  public PacketTarget(ByteBuf in) throws PacketReadWriteException {
    super();
    this.read(in);
  }

  public PacketTarget(Type type, String value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public void write(ByteBuf buf) throws PacketReadWriteException {
    // Encoding by ordinal means both sides must share the same Type constant order; reordering the
    // constants changes how targets decode.
    buf.writeInt(this.type.ordinal());
    this.writeString(buf, this.value);
  }

  @Override
  public void read(ByteBuf buf) throws PacketReadWriteException {
    // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException rather than
    // PacketReadWriteException.
    this.type = Type.values()[buf.readInt()];
    this.value = this.readString(buf);
  }

  public Type getType() {
    return this.type;
  }

  public String getValue() {
    return this.value;
  }

  public static PacketTarget direct() {
    return new PacketTarget(Type.DIRECT, null);
  }

  public static PacketTarget server(String name) {
    return new PacketTarget(Type.SERVER, name);
  }

  public static PacketTarget group(String group) {
    return new PacketTarget(Type.GROUP, group);
  }

  /**
   * Stores the UUID as its string form, the same value the String overload takes.
   */
  public static PacketTarget playerServer(UUID uuid) {
    return playerServer(uuid.toString());
  }

  public static PacketTarget playerServer(String uuid) {
    return new PacketTarget(Type.PLAYER_SERVER, uuid);
  }

  public static PacketTarget playerProxy(UUID uuid) {
    return playerProxy(uuid.toString());
  }

  public static PacketTarget playerProxy(String uuid) {
    return new PacketTarget(Type.PLAYER_PROXY, uuid);
  }

  public static PacketTarget all() {
    return new PacketTarget(Type.ALL, null);
  }

  /**
   * canTargetMultiple is true only for GROUP and ALL. RESPONSE has no factory method here.
   */
  public enum Type {
    DIRECT(false),
    SERVER(false),
    GROUP(true),
    PLAYER_SERVER(false),
    PLAYER_PROXY(false),
    RESPONSE(false),
    ALL(true),
    ;

    private final boolean canTargetMultiple;

    Type(boolean canTargetMultiple) {
      this.canTargetMultiple = canTargetMultiple;
    }

    public boolean canTargetMultiple() {
      return this.canTargetMultiple;
    }
  }
}
