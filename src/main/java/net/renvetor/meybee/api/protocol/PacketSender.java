/*
 * Contract for sending packets, tracking group membership and exposing the registry.
 */
package net.renvetor.meybee.api.protocol;

public interface PacketSender {
  PacketRegistry getPacketRegistry();

  void addGroup(String group);

  boolean hasGroup(String group);

  void sendPacket(Packet packet);
}
