package net.renvetor.meybee.api.protocol.nick;

import io.netty.buffer.ByteBuf;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public abstract class NickPacket extends Packet {

    /**
     * Layout is a presence boolean, then only if true: UUID, name, group name, skin value,
     * skin signature, real flag. readNick must use the same order.
     */
    protected void writeNick(ByteBuf byteBuf, Nick nick) {
        byteBuf.writeBoolean(nick != null);
        if (nick != null) {
            writeUUID(byteBuf, nick.getUniqueId());
            writeString(byteBuf, nick.getName());
            writeString(byteBuf, nick.getGroupName());
            writeString(byteBuf, nick.getSkin().getValue());
            writeString(byteBuf, nick.getSkin().getSignature());
            byteBuf.writeBoolean(nick.isReal());
        }
    }

    protected Nick readNick(ByteBuf byteBuf) {
        if (byteBuf.readBoolean()) {
            // Arguments are evaluated left to right, so fields are read in write order.
            return new Nick(readUUID(byteBuf), readString(byteBuf), readString(byteBuf), new PlayerTexture(readString(byteBuf), readString(byteBuf)), byteBuf.readBoolean());
        }
        return null;
    }
}
