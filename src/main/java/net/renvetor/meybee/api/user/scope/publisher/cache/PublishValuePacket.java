/*
 * Carries one scope update: the user's UUID, the scope key, and a JsonDocument describing the
 * value, sent as a JSON string.
 */
package net.renvetor.meybee.api.user.scope.publisher.cache;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class PublishValuePacket extends Packet {
  private UUID player;
  private String scopeKey;
  private JsonDocument value;

  public PublishValuePacket(UUID player, String scopeKey, JsonDocument value) {
    this.player = player;
    this.scopeKey = scopeKey;
    this.value = value;
  }

  /**
   * Empty instance whose fields stay null until read fills them.
   */
  public PublishValuePacket() {
  }

  @Override
  public void write(ByteBuf buf) throws PacketReadWriteException {
    // Field order here must match read exactly, since the buffer holds no field names.
    writeUUID(buf, this.player);
    writeString(buf, this.scopeKey);
    writeString(buf, this.value.toJson());
  }

  @Override
  public void read(ByteBuf buf) throws PacketReadWriteException {
    this.player = readUUID(buf);
    this.scopeKey = readString(buf);
    // The document is rebuilt from its JSON text, so the receiver gets a new object rather than
    // the sender's.
    this.value = JsonDocument.newDocument(readString(buf));
  }

  public UUID getPlayer() {
    return this.player;
  }

  public String getScopeKey() {
    return this.scopeKey;
  }

  public JsonDocument getValue() {
    return this.value;
  }
}
