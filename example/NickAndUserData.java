/*
 * Starts a packet client named example against localhost on the registry's default port and turns
 * every command-line argument into a UUID. It then asks the module for a nick for the first player
 * and prints it. Next it requests the user data of all given players and prints one line per
 * returned entry. Each wait on a response is bounded by five seconds, and System.exit ends the
 * process whatever threads the client has started.
 */
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.client.PacketClient;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacketResponse;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.OfflineUserData;
import net.renvetor.meybee.api.user.info.OnlineUserData;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.info.UserDataResponsePacket;
import net.renvetor.meybee.api.user.scope.nick.Nick;

/**
 * A game server's packet client against the running module: it requests a nick for the first
 * player and then the user data of all players given.
 * Run: java -cp target/meybee-1.0.0.jar example/NickAndUserData.java <uuid> [<uuid> ...]
 */
public class NickAndUserData {

    public static void main(String[] args) throws Exception {
        PacketClient client = new PacketClient("example", "localhost", PacketRegistry.DEFAULT_PORT, new PacketRegistry());
        client.start();

        // With no arguments the array is empty and players[0] below throws
        // ArrayIndexOutOfBoundsException; a malformed argument makes UUID.fromString throw
        // IllegalArgumentException.
        UUID[] players = Arrays.stream(args).map(UUID::fromString).toArray(UUID[]::new);
        // sendPacket is given the expected response class, and get waits at most five seconds for
        // it before getNick is read.
        Nick nick = client.sendPacket(new RequestNickPacket(players[0], false), RequestNickPacketResponse.class)
                .get(5, TimeUnit.SECONDS).getNick();
        System.out.println("Nick for " + players[0] + ": " + nick.getName() + " " + nick.getSkin());

        UserDataResponsePacket response = client.sendPacket(new UserDataRequestPacket(UserRepository.PrefixVisibility.NONE, players),
                UserDataResponsePacket.class).get(5, TimeUnit.SECONDS);
        for (OfflineUserData userData : response.getUserData()) {
            // Entries that are OnlineUserData name their current server; all other entries are
            // printed as offline.
            String server = userData instanceof OnlineUserData online ? " on " + online.getCurrentServerName() : " offline";
            System.out.println(userData.getLastName() + " (" + userData.getUniqueId() + ")" + server);
        }
        System.exit(0);
    }
}
