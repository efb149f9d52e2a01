/*
 * Carries a player's UUID and a key string as a packet; write puts the UUID first and then the
 * key, and read takes them in that same order. The no-argument constructor leaves both fields null
 * for read to fill.
 */
package net.renvetor.meybee.api.user.message;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class SendGlobalMessagePacket extends Packet {

    private UUID player;
    private String key;

    public SendGlobalMessagePacket(UUID player, String key) {
        this.player = player;
        this.key = key;
    }

    public SendGlobalMessagePacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, player);
        writeString(buf, key);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        player = readUUID(buf);
        key = readString(buf);
    }

    public UUID getPlayer() {
        return player;
    }

    public String getKey() {
        return key;
    }
}
