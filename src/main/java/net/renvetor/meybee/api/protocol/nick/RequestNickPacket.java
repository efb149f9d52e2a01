/*
 * Carries a player UUID and an ignoreCurrent flag; write emits the UUID then one boolean, and read
 * consumes them in that same order, so reordering either method alone breaks decoding.
 */
package net.renvetor.meybee.api.protocol.nick;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class RequestNickPacket extends Packet {

    @Getter
    private UUID player;

    @Getter
    private boolean ignoreCurrent;

    public RequestNickPacket(UUID player, boolean ignoreCurrent) {
        this.player = player;
        this.ignoreCurrent = ignoreCurrent;
    }


    /**
     * Fields stay null and false until read assigns them from a buffer.
     */
    public RequestNickPacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, player);
        buf.writeBoolean(ignoreCurrent);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        player = readUUID(buf);
        ignoreCurrent = buf.readBoolean();
    }
}
