/*
 * Stores each incoming PingPacket on its connection, which refreshes that connection's name,
 * groups and liveness. It answers with a Pong stamped with the server's current time.
 */
package net.renvetor.meybee.api.protocol.server;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.ping.Pong;

public class ServerPingListener implements PacketListener<PingPacket> {

    @Override
    public CompletableFuture<HandleResult> handle(PacketServerConnection connection, PingPacket packet) {
        connection.ping(packet);
        return instantResult(continueHandling(new Pong(System.currentTimeMillis())));
    }

}
