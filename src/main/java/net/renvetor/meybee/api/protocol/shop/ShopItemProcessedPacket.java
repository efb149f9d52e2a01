/*
 * Carries a player UUID and three item strings as one network message. write puts the UUID, then
 * type, name and value, into the buffer through the inherited helpers, and read takes them back in
 * that same sequence. Any change to the order or the field set must be made in both methods, or
 * peers will decode the wrong fields.
 */
package net.renvetor.meybee.api.protocol.shop;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class ShopItemProcessedPacket extends Packet {
    private UUID player;
    private String itemType;
    private String itemName;
    private String itemValue;

    public ShopItemProcessedPacket(UUID player, String itemType, String itemName, String itemValue) {
        this.player = player;
        this.itemType = itemType;
        this.itemName = itemName;
        this.itemValue = itemValue;
    }

    /**
     * Leaves every field null until read fills them from a buffer.
     */
    public ShopItemProcessedPacket() {}

    /**
     * The order of these four writes is the wire layout that read expects.
     */
    @Override
    public void write(ByteBuf buf) throws PacketReadWriteException {
        writeUUID(buf, this.player);
        writeString(buf, this.itemType);
        writeString(buf, this.itemName);
        writeString(buf, this.itemValue);
    }

    @Override
    public void read(ByteBuf buf) throws PacketReadWriteException {
        this.player = readUUID(buf);
        this.itemType = readString(buf);
        this.itemName = readString(buf);
        this.itemValue = readString(buf);
    }

    public UUID getPlayer() {
        return this.player;
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getItemName() {
        return this.itemName;
    }

    public String getItemValue() {
        return this.itemValue;
    }
}
