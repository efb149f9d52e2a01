/*
 * Immutable record of a pending targeted request, set once in the constructor. It holds the
 * original request UUID, the connection that sent it and its creation timestamp, with the time
 * unit chosen by the caller.
 */
package net.renvetor.meybee.api.protocol.atarget;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public class PacketTargetRequest {
  private final UUID originalId;
  private final PacketServerConnection sender;
  private final long timeCreated;

  public PacketTargetRequest(UUID originalId, PacketServerConnection sender, long timeCreated) {
    this.originalId = originalId;
    this.sender = sender;
    this.timeCreated = timeCreated;
  }

  public UUID getOriginalId() {
    return this.originalId;
  }

  public PacketServerConnection getSender() {
    return this.sender;
  }

  public long getTimeCreated() {
    return this.timeCreated;
  }
}
