/*
 * Wraps one channel context and keeps the latest PingPacket from that peer, from which its name,
 * groups and liveness are derived. Before the first ping it reports the context's name, no groups
 * and a ping time of -1.
 */
package net.renvetor.meybee.api.protocol.server;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.ping.PingPacket;

public class PacketServerConnection {

    private final ChannelHandlerContext context;
    /**
     * Replaced by each ping and null until the first one arrives.
     */
    private PingPacket lastPing;

    public PacketServerConnection(ChannelHandlerContext context) {
        this.context = context;
    }

    public void ping(PingPacket packet) {
        this.lastPing = packet;
    }

    private Optional<PingPacket> lastPing() {
        return Optional.ofNullable(lastPing);
    }

    public boolean isValid(long diff) {
        // A time of -1 counts as valid, so a connection that never pinged is never expired.
        // Otherwise the connection is valid while last ping time plus diff is still in the future.
        return getLastPingTime() == -1 || getLastPingTime() + diff > System.currentTimeMillis();
    }

    public long getLastPingTime() {
        return lastPing().map(PingPacket::getTime).orElse(-1L);
    }

    public String getName() {
        // Falls back to the name of the handler context in the pipeline.
        return lastPing().map(PingPacket::getName).orElse(context.name());
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public List<String> getGroups() {
        return lastPing().map(PingPacket::getGroups).orElseGet(Collections::emptyList);
    }

    public boolean hasGroup(String group) {
        return getGroups().contains(group);
    }

    public void sendUnimportantPacket(Packet packet) {
        // Fire and forget: write errors are not reported to the caller.
        this.context.writeAndFlush(packet);
    }

    public CompletableFuture<Void> sendPacket(Packet packet) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Completes with the outcome of the write, failing with the channel's cause.
        this.context.writeAndFlush(packet).addListener(future -> {
            if (future.isSuccess()) {
                result.complete(null);
            } else {
                result.completeExceptionally(future.cause());
            }
        });
        return result;
    }

}
