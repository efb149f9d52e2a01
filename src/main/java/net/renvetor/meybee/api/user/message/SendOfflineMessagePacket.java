/*
 * Carries an offline message (a player UUID, a type and an argument array) as a packet. The array
 * goes on the wire as a VarInt count followed by each string, and read rebuilds it in the same
 * order.
 */
package net.renvetor.meybee.api.user.message;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class SendOfflineMessagePacket extends Packet {

    private UUID player;
    private String type;
    private String[] args;

    public SendOfflineMessagePacket(UUID player, String type, String[] args) {
        this.player = player;
        this.type = type;
        this.args = args;
    }

    public SendOfflineMessagePacket() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, player);
        writeString(buf, type);

        // The count comes first so that read can size the array, and writeVarInt takes the value
        // before the buffer, unlike writeString. For example, args {"a","b"} writes 2, then "a",
        // then "b".
        writeVarInt(args.length, buf);
        for (String arg : args) writeString(buf, arg);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        player = readUUID(buf);
        type = readString(buf);

        // An empty array round-trips as a count of 0 followed by no strings.
        args = new String[readVarInt(buf)];
        for (int i = 0; i < args.length; i++) {
            args[i] = readString(buf);
        }
    }

    public UUID getPlayer() {
        return player;
    }

    public String getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }
}
