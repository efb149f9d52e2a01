/*
 * Handles DeleteNickPacket by removing the named nick from the NickList. If that nick had a
 * reservator, it sends an UnnickPacket for that player to every connection in the "spigot" group.
 * Handling always continues with an immediate result, whether or not anything was removed.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.nick.DeleteNickPacket;
import net.renvetor.meybee.api.protocol.nick.UnnickPacket;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public class DeleteNickPacketListener implements PacketListener<DeleteNickPacket> {

  private final NickList nickList;
  private final PacketServer packetServer;

  public DeleteNickPacketListener(NickList nickList, PacketServer packetServer) {
    this.nickList = nickList;
    this.packetServer = packetServer;
  }

  @Override
  public CompletableFuture<HandleResult> handle(PacketServerConnection connection,
      DeleteNickPacket packet) {
    // deleteNick returns the former holder's UUID, so an unknown or unreserved name sends no
    // packets.
    nickList.deleteNick(packet.getName())
        .ifPresent(player -> {
          for (PacketServerConnection value : packetServer.getConnections().values()) {
            if (value.hasGroup("spigot")) {
              value.sendUnimportantPacket(new UnnickPacket(player));
            }
          }
        });
    return instantResult(continueHandling());

  }
}
