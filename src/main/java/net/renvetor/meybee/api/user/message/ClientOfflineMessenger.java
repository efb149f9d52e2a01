/*
 * Delivers a typed message with string arguments to a player who may be offline. It first asks the
 * player's proxy over the packet client and otherwise stores the message in the offline_messages
 * table. sendMessage sends a SendOfflineMessagePacket aimed at the player's proxy and handles the
 * Boolean reply asynchronously. A true reply means the proxy took the message. False, null, a
 * timeout or a missing target falls back to writeMessageToDatabase, which runs the insert on the
 * database executor. Any other failure is only logged, and the message is not stored.
 */
package net.renvetor.meybee.api.user.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.atarget.TargetNotFoundException;
import net.renvetor.meybee.api.protocol.client.PacketClient;

import org.jetbrains.annotations.NotNull;

public class ClientOfflineMessenger implements OfflineMessenger {

    private final Database database;
    private final PacketClient packetClient;

    public ClientOfflineMessenger(Database database, PacketClient packetClient) {
        this.database = database;
        this.packetClient = packetClient;
    }

    @Override
    public void sendMessage(UUID uniqueId, String type, String... args) {
        Meybee.getLogger().info("Sending offline message request for " + uniqueId + ": " + type);
        Packet packet = new SendOfflineMessagePacket(uniqueId, type, args).target(PacketTarget.playerProxy(uniqueId));

        // The 10 and TimeUnit.SECONDS arguments go with the callback, and a TimeoutException that
        // reaches onFailure is handled like a missing proxy.
        Futures.addCallback(packetClient.sendPacket(packet, Boolean.class), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // A null reply is treated like false, so it also leads to the database write.
                if (value != null && value) {
                    Meybee.getLogger().info("Offline message request for " + uniqueId + " returned true, message should be sent");
                }
                else {
                    Meybee.getLogger().info("Offline message request for " + uniqueId + " returned false. Writing message to database");
                    writeMessageToDatabase(uniqueId, type, args);
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                // Each exception is checked both directly and as its cause, since the future may
                // wrap a TimeoutException or TargetNotFoundException.
                if (throwable instanceof TimeoutException ||throwable.getCause() instanceof TimeoutException ||
                        throwable instanceof TargetNotFoundException ||throwable.getCause() instanceof TargetNotFoundException) {
                    Meybee.getLogger().info("Offline message request for " + uniqueId + " timed out. Writing message to database");
                    writeMessageToDatabase(uniqueId, type, args);
                }
                else {
                    Meybee.getLogger().log(Level.WARNING, "Error sending offline message for " + uniqueId, throwable);
                }
            }
        }, 10, TimeUnit.SECONDS);
    }

    private void writeMessageToDatabase(UUID uniqueId, String type, String[] args) {
        // The insert runs on the database executor rather than the callback thread. An
        // SQLException is logged, and the message is then dropped.
        database.getExecutor().execute(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO offline_messages VALUES (?, ?, ?, ?);")) {
                insert.setString(1, uniqueId.toString());
                insert.setString(2, type);
                // Arguments are stored as one string joined with "#;#": for example {"a","b"}
                // becomes a#;#b, and no arguments give an empty string.
                insert.setString(3, String.join("#;#", args));
                insert.setLong(4, System.currentTimeMillis());

                insert.executeUpdate();
            }
            catch (SQLException exception) {
                Meybee.getLogger().log(Level.WARNING, "Error inserting offline message to database for " + uniqueId, exception);
            }
        });
    }
}
