/*
 * When an UnnickPacket arrives, prints the player to stdout and releases their nick in the shared
 * NickList, then lets handling continue with an immediate result. DeleteNickPacketListener sends
 * this same packet type to spigot connections.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.nick.UnnickPacket;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public class UnnickPacketListener implements PacketListener<UnnickPacket> {

  private final NickList nickList;

  public UnnickPacketListener(NickList nickList) {
    this.nickList = nickList;
  }

  @Override
  public CompletableFuture<HandleResult> handle(PacketServerConnection connection,
      UnnickPacket packet) {
    System.out.println("receive unnick packet " + packet.getPlayer());
    nickList.freeNick(packet.getPlayer());
    return instantResult(continueHandling());
  }
}
