/*
 * Answers a user-data request packet by passing its prefix visibility and uuids to the registered
 * UserRepository. The resulting array is wrapped in a UserDataResponsePacket as the result of
 * handling.
 */
package net.renvetor.meybee.cloudnet.user;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.info.UserDataResponsePacket;

public class UserDataRequestPacketListener implements PacketListener<UserDataRequestPacket> {

    @Override
    public CompletableFuture<HandleResult> handle(PacketServerConnection connection, UserDataRequestPacket packet) {
        UserRepository userRepository = Meybee.getInstance().getProvider(UserRepository.class);
        // If the repository future fails, for example on a database error, thenApply is skipped
        // and the handler's future fails with the same cause.
        return userRepository.getOnlineOrOfflineUserData(packet.getPrefixVisibility(), packet.getUUIDs())
                .thenApply(offlineUserData -> continueHandling(new UserDataResponsePacket(offlineUserData)));
    }
}
