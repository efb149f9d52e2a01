/*
 * Carries a single name string; write and read each handle only that field, in the same form,
 * through the Packet base helpers.
 */
package net.renvetor.meybee.api.protocol.nick;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class DeleteNickPacket extends Packet {
    @Getter
    private String name;

    public DeleteNickPacket(String name) {
        this.name = name;
    }

    /**
     * Leaves name null until read assigns it from a buffer.
     */
    public DeleteNickPacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeString(buf, this.name);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        name = readString(buf);
    }
}
