/*
 * Callbacks that PacketServer fires when a connection is added or removed, on channel exceptions,
 * for every incoming packet, and for each non-request packet handled locally.
 */
package net.renvetor.meybee.api.protocol.server;

import net.renvetor.meybee.api.protocol.Packet;

public interface PacketServerConnectionListener {

    void handleAdd(PacketServerConnection connection);

    void handleRemove(PacketServerConnection connection);

    void handleException(PacketServerConnection connection,Throwable throwable);

    void handleRawMessage(PacketServerConnection connection,Packet packet);

    void handleMessage(PacketServerConnection connection,Packet packet);

}
