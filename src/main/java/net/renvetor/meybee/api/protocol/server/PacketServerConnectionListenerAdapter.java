package net.renvetor.meybee.api.protocol.server;

import net.renvetor.meybee.api.protocol.Packet;

/**
 * Gives every listener callback an empty body, so a subclass overrides only the events it needs.
 * Because the class is abstract, it must be extended to be used.
 */
public abstract class PacketServerConnectionListenerAdapter implements PacketServerConnectionListener {
    @Override
    public void handleAdd(PacketServerConnection connection) {

    }

    @Override
    public void handleRemove(PacketServerConnection connection) {

    }

    @Override
    public void handleException(PacketServerConnection connection,Throwable throwable) {

    }

    @Override
    public void handleRawMessage(PacketServerConnection connection,Packet packet) {

    }

    @Override
    public void handleMessage(PacketServerConnection connection,Packet packet) {

    }
}
