/*
 * Carries only a player UUID; write and read each handle that one field through the Packet base
 * helpers.
 */
package net.renvetor.meybee.api.protocol.nick;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class UnnickPacket extends Packet {

    @Getter
    private UUID player;

    public UnnickPacket(UUID player) {
        this.player = player;
    }

    /**
     * player stays null until read assigns it from the buffer.
     */
    public UnnickPacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, player);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        player = readUUID(buf);
    }
}
