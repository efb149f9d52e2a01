package net.renvetor.meybee.api.protocol.request;

import java.util.UUID;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.PacketContext;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

import org.jetbrains.annotations.Nullable;

/**
 * Answer to a {@link RequestPacket}; contains a UUID to
 * make the sender of the request able to map it to this content object.
 */
public class ResponsePacket extends Packet {
    @Getter
    private UUID id;

    /**
     * Null is passed to writeObject unchanged.
     */
    @Getter
    @Nullable
    private Object content;

    public ResponsePacket(UUID id, Object content) {
        this.id = id;
        this.content = content;
    }

    public ResponsePacket() {
    }

    @Override
    public void write(PacketContext ctx) throws PacketReadWriteException {
        ctx.writeUUID(id);
        ctx.writeObject(content);
    }

    @Override
    public void read(PacketContext ctx) throws PacketReadWriteException {
        id = ctx.readUUID();
        content = ctx.readObject();
    }
}
