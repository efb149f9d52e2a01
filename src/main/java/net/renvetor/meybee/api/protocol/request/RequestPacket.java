/*
 * Wraps another packet together with a UUID id; write emits the id then the nested packet through
 * the PacketContext, and read restores both in that order.
 */
package net.renvetor.meybee.api.protocol.request;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.PacketContext;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

/**
 * Packet which expects an answer with matching id ({@link ResponsePacket}).
 */
public class RequestPacket extends Packet {
    @Getter
    @Setter
    private UUID id;

    @Getter
    private Packet content;

    public RequestPacket() {
    }

    public RequestPacket(UUID id, Packet content) {
        this.id = id;
        this.content = content;
    }

    /**
     * The wrapper is exempt exactly when its content is; on an instance built with the no-argument
     * constructor and not yet read, content is null and this call throws NullPointerException.
     */
    @Override
    public boolean ignoreBacklog() {
        return content.ignoreBacklog();
    }

    @Override
    public void write(PacketContext ctx) throws PacketReadWriteException {
        ctx.writeUUID(id);
        ctx.writePacket(content);
    }

    @Override
    public void read(PacketContext ctx) throws PacketReadWriteException {
        this.id = ctx.readUUID();
        this.content = ctx.readPacket();
    }
}
