/*
 * JUnit tests for the wire format: packets and objects are written into an unpooled buffer through
 * PacketContext, read back with the same registry, and compared field by field. roundTrip also
 * fails when bytes are left over, catching a read that consumes less than the write produced.
 * Further tests cover PacketTarget encoding and how pings keep a PacketServerConnection valid.
 */
package net.renvetor.meybee.api.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.nick.DeleteNickPacket;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.ping.Pong;
import net.renvetor.meybee.api.protocol.request.RequestPacket;
import net.renvetor.meybee.api.protocol.request.ResponsePacket;
import net.renvetor.meybee.api.protocol.result.Result;
import net.renvetor.meybee.api.protocol.result.Status;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.OfflineUserData;
import net.renvetor.meybee.api.user.info.OnlineUser;
import net.renvetor.meybee.api.user.info.OnlineUserData;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.info.UserDataResponsePacket;
import net.renvetor.meybee.api.user.message.SendOfflineMessagePacket;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

import org.junit.jupiter.api.Test;

class PacketContextTest {

    private final PacketRegistry registry = new PacketRegistry();

    PacketContextTest() {
        // Both registrations are needed: packet ids and object translators are resolved through
        // this registry when writing and when reading.
        this.registry.registerDefaultPackets();
        this.registry.registerDefaultTranslators();
    }

    @SuppressWarnings("unchecked")
    private <P extends Packet> P roundTrip(P packet) {
        ByteBuf buf = Unpooled.buffer();
        // Writer and reader use separate contexts on one buffer, as the two ends would, sharing
        // only the registry.
        new PacketContext(buf, this.registry).writePacket(packet);
        P read = (P) new PacketContext(buf, this.registry).readPacket();
        // Zero readable bytes shows the read consumed exactly what the write produced.
        assertEquals(0, buf.readableBytes());
        return read;
    }

    private Object roundTripObject(Object object) {
        ByteBuf buf = Unpooled.buffer();
        new PacketContext(buf, this.registry).writeObject(object);
        return new PacketContext(buf, this.registry).readObject();
    }

    @Test
    void defaultPacketsKeepTheirFields() {
        // 1234567890123 lies above Integer.MAX_VALUE, so it would not survive a 32-bit field.
        PingPacket ping = this.roundTrip(new PingPacket(1234567890123L, "lobby-1", List.of("spigot", "lobby")));
        assertEquals(1234567890123L, ping.getTime());
        assertEquals("lobby-1", ping.getName());
        assertEquals(List.of("spigot", "lobby"), ping.getGroups());

        // A null name must come back as null rather than an empty string.
        assertNull(this.roundTrip(new DeleteNickPacket(null)).getName());

        UUID player = UUID.randomUUID();
        // ä is a two-byte UTF-8 character, and the empty string must not turn into null.
        SendOfflineMessagePacket message = this.roundTrip(new SendOfflineMessagePacket(player, "ban", new String[]{"ä", ""}));
        assertEquals(player, message.getPlayer());
        assertEquals(List.of("ä", ""), List.of(message.getArgs()));

        UserDataRequestPacket request = this.roundTrip(new UserDataRequestPacket(UserRepository.PrefixVisibility.ALL, new UUID[]{player}));
        // The already round-tripped request becomes the content of a RequestPacket, testing a
        // packet nested inside another.
        RequestPacket wrapped = this.roundTrip(new RequestPacket(player, request));
        assertEquals(player, wrapped.getId());
        assertEquals(player, ((UserDataRequestPacket) wrapped.getContent()).getUUIDs()[0]);

        // The array is typed OfflineUserData but holds an OnlineUser, so the reader must restore
        // the subtype for the cast below to work.
        OfflineUserData[] data = {new OnlineUser(player, "Bob", 5L, new PlayerTexture("value", "signature"), null, "lobby-1")};
        ResponsePacket response = this.roundTrip(new ResponsePacket(player, new UserDataResponsePacket(data)));
        OnlineUserData user = (OnlineUserData) ((UserDataResponsePacket) response.getContent()).getUserData()[0];
        assertEquals("value", user.getSkin().getValue());
        assertEquals("signature", user.getSkin().getSignature());
        assertNull(user.getPrefix());
        assertEquals("lobby-1", user.getCurrentServerName());
    }

    @Test
    void targetsCrossTheWireWithTheirValue() {
        ByteBuf buf = Unpooled.buffer();
        // Two targets share one buffer and are read back in order, so each must consume exactly
        // its own bytes; ALL carries no value.
        PacketTarget.all().write(buf);
        PacketTarget.group("spigot").write(buf);
        PacketTarget all = new PacketTarget(buf);
        assertEquals(PacketTarget.Type.ALL, all.getType());
        assertNull(all.getValue());
        assertEquals("spigot", new PacketTarget(buf).getValue());
    }

    @Test
    void objectsKeepTheirClass() {
        assertNull(this.roundTripObject(null));
        // Plain values must come back equal and of the same class, whether they travel through a
        // translator or as JSON.
        assertEquals(Boolean.TRUE, this.roundTripObject(true));
        assertEquals("error:target not found", this.roundTripObject("error:target not found"));
        assertEquals(42L, ((Pong) this.roundTripObject(new Pong(42L))).getTime());

        // The Result wraps a Pong, which readData must turn back into a Pong after the outer round
        // trip.
        Result result = (Result) this.roundTripObject(Result.createOk(new Pong(7L)));
        assertEquals(Status.OK, result.getStatus());
        assertEquals(7L, result.readData(Pong.class).getTime());
        Result error = (Result) this.roundTripObject(Result.createServerError());
        assertInstanceOf(Result.class, error);
        assertEquals(Status.INTERNAL_SERVER_ERROR, error.getStatus());
        // A server error carries no data.
        assertEquals(false, error.containsData());
    }

    @Test
    void connectionsWithoutARecentPingAreInactive() {
        PacketServerConnection connection = new PacketServerConnection(null);
        // A fresh connection counts as valid before any ping.
        assertTrue(connection.isValid(60000));
        // A ping stamped 120 seconds ago is outside the 60000 ms window, so the connection turns
        // invalid; a ping stamped now makes it valid again.
        connection.ping(new PingPacket(System.currentTimeMillis() - 120000, "lobby-1", List.of()));
        assertFalse(connection.isValid(60000));
        connection.ping(new PingPacket(System.currentTimeMillis(), "lobby-1", List.of("spigot")));
        assertTrue(connection.isValid(60000));
        // hasGroup reflects the groups carried by the latest ping, which here is spigot.
        assertTrue(connection.hasGroup("spigot"));
    }
}
