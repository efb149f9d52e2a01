/*
 * Answers RequestNickPacket by reserving a nick for the packet's player and returning it in a
 * RequestNickPacketResponse. With ignoreCurrent set, the current nick is freed first; reserveNick
 * frees it again in any case.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacketResponse;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public class RequestNickPacketListener implements PacketListener<RequestNickPacket> {

  private final NickList nickList;

  public RequestNickPacketListener(NickList nickList) {
    this.nickList = nickList;
  }

  @Override
  public CompletableFuture<HandleResult> handle(PacketServerConnection connection,
      RequestNickPacket packet) {
    if (packet.isIgnoreCurrent()) {
      nickList.freeNick(packet.getPlayer());
    }
    // If no nick is free, reserveNick throws out of handle before any future is created.
    return instantResult(
        continueHandling(new RequestNickPacketResponse(nickList.reserveNick(packet.getPlayer()))));
  }
}
