/*
 * Adapts a synchronous callback to PacketListener: handle runs handle_ directly, then returns a
 * completed future asking to continue with a null value; if handle_ throws, the exception leaves
 * handle rather than completing the future.
 */
package net.renvetor.meybee.api.protocol.listener;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public interface SimplePacketListener<P extends Packet> extends PacketListener<P> {
    @Override
    default CompletableFuture<HandleResult> handle(PacketServerConnection connection, P packet) {
        handle_(connection, packet);
        return instantResult(continueHandling());
    }

    void handle_(PacketServerConnection connection, P packet);
}
