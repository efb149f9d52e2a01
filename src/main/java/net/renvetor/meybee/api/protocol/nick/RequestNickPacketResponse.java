/*
 * Wraps one Nick, possibly null, through NickPacket's writeNick and readNick, which prefix it with
 * a presence boolean so a null nick round-trips as null.
 */
package net.renvetor.meybee.api.protocol.nick;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;
import net.renvetor.meybee.api.user.scope.nick.Nick;

public class RequestNickPacketResponse extends NickPacket {

    @Getter
    private Nick nick;

    public RequestNickPacketResponse(Nick nick) {
        this.nick = nick;
    }

    /**
     * Leaves nick null until read assigns it.
     */
    public RequestNickPacketResponse() {
    }

    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeNick(buf, nick);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        nick = readNick(buf);
    }
}
