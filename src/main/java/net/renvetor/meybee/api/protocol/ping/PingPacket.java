/*
 * Carries a timestamp, a name and a list of group names; time goes out as a variable-length long,
 * followed by the name and the string list, and read takes them back in the same order.
 */
package net.renvetor.meybee.api.protocol.ping;

import io.netty.buffer.ByteBuf;

import java.util.List;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;

public class PingPacket extends Packet {

    @Getter
    private long time;

    @Getter
    private String name;

    @Getter
    private List<String> groups;

    public PingPacket() {
    }

    public PingPacket(long time, String name, List<String> groups) {
        this.time = time;
        this.name = name;
        this.groups = groups;
    }

    /**
     * Always true for pings, and a RequestPacket wrapping a ping reports the same value because it
     * delegates to its content.
     */
    @Override
    public boolean ignoreBacklog() {
        return true;
    }

    @Override
    public void write(ByteBuf buf) {
        writeVarLong(time, buf);
        writeString(buf, name);
        writeList(buf, groups, new Strings());
    }

    @Override
    public void read(ByteBuf buf) {
        time = readVarLong(buf);
        name = readString(buf);
        groups = readList(buf, new Strings());
    }
}
