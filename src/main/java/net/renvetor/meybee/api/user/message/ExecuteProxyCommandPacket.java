/*
 * Carries a player's UUID and a command string as a packet, writing the UUID and then the string
 * and reading them back in that same order. The no-argument constructor leaves both fields null
 * until read fills them.
 */
package net.renvetor.meybee.api.user.message;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class ExecuteProxyCommandPacket extends Packet {

    private UUID player;
    private String command;

    public ExecuteProxyCommandPacket(UUID player, String command) {
        this.player = player;
        this.command = command;
    }

    public ExecuteProxyCommandPacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, player);
        writeString(buf, command);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        player = readUUID(buf);
        command = readString(buf);
    }

    public UUID getPlayer() {
        return player;
    }

    public String getCommand() {
        return command;
    }
}
