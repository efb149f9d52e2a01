/*
 * Loads the module into a CloudNet node once and checks what it sets up: the providers it
 * registers with Meybee, a packet server accepting connections on the default port, its console
 * commands, the downloaded library jars, and how it tracks players who join, move and quit.
 * Console lines of the form "join <name> <uuid> <proxy> <service>", "quit <uuid>" and "as <player>
 * <command>" drive the node, and all tests share the one static node.
 */
package net.renvetor.meybee.cloudnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dytanic.cloudnet.CloudNet;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.cloudnet.nick.NickList;
import net.renvetor.meybee.cloudnet.user.CloudNetUserRepository;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MeybeeCloudModuleTest {

    /**
     * Created once for the whole class; every test issues its console lines against this node.
     */
    private static final CloudNet node = new CloudNet();
    private static Object module;

    @BeforeAll
    static void start() throws Exception {
        // Loads the module visible to the test class loader; the first test checks the type of the
        // returned object.
        module = node.loadModule(MeybeeCloudModuleTest.class.getClassLoader());
    }

    @Test
    void moduleStartsUnderTheNode() throws Exception {
        assertInstanceOf(MeybeeCloudModule.class, module);

        assertInstanceOf(CloudNetUserRepository.class, Meybee.getInstance().getProvider(UserRepository.class));
        assertNotNull(Meybee.getInstance().getProvider(NickList.class));
        // The module supplies a database named "nick" through DatabaseProvider.
        assertNotNull(Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("nick"));
        assertNotNull(Meybee.getInstance().getProvider(PacketServer.class, "global"));
        // Connecting and closing shows that the global packet server listens on the default port;
        // a refused connection throws and fails the test.
        new Socket("localhost", PacketRegistry.DEFAULT_PORT).close();

        List<String> output = new ArrayList<>();
        for (String command : List.of("debugnicklist", "debugpacketserverconnections", "glist", "send")) {
            assertNotNull(node.getCommandMap().getCommand(command), command);
        }
        // Console output goes into the list; no client has connected, and "send" without a service
        // argument prints its usage line.
        node.handleConsoleLine(output::add, "debugpacketserverconnections list");
        node.handleConsoleLine(output::add, "send Bob");
        assertEquals(List.of("No connections present", "send <player|current> <service>"), output);

        // the libraries were downloaded for the node's start
        for (String library : List.of("HikariCP-4.0.3", "slf4j-api-1.7.30", "slf4j-simple-1.7.30", "mariadb-java-client-3.3.2")) {
            assertTrue(new File("meybee/libs/" + library + ".jar").isFile(), library);
        }
    }

    @Test
    void proxiesReportLoginsAndLogouts() throws Exception {
        UserRepository repository = Meybee.getInstance().getProvider(UserRepository.class);
        UUID player = UUID.randomUUID();
        // Joining through a proxy registers the user, loads its name scope and reports the user
        // online.
        node.handleConsoleLine(System.out::println, "join Carl " + player + " proxy-1 lobby-1");
        assertTrue(repository.isUserRegistered(player));
        assertEquals("Carl", repository.getUser(player).getUserScope(User.NAME_KEY).getValueSyncSilent());
        assertTrue(repository.getUser(player).isOnline().get());
        // Quitting removes the user from the repository again.
        node.handleConsoleLine(System.out::println, "quit " + player);
        assertFalse(repository.isUserRegistered(player));
    }

    @Test
    void inGamePlayersSendOthersToAService() {
        IPlayerManager players = node.getServicesRegistry().getFirstService(IPlayerManager.class);
        UUID dora = UUID.randomUUID();
        UUID eve = UUID.randomUUID();
        // Dora and Eve start on lobby-3, and Finn starts on lobby-4.
        node.handleConsoleLine(System.out::println, "join Dora " + dora + " proxy-2 lobby-3");
        node.handleConsoleLine(System.out::println, "join Eve " + eve + " proxy-2 lobby-3");
        node.handleConsoleLine(System.out::println, "join Finn " + UUID.randomUUID() + " proxy-2 lobby-4");
        List<String> output = new ArrayList<>();

        // The "as" prefix runs the command as Dora; a named player is moved, and "current" moves
        // Dora herself.
        node.handleConsoleLine(output::add, "as Dora send Eve lobby-4");
        assertEquals("lobby-4", players.getOnlinePlayer(eve).getConnectedService().getServerName());
        node.handleConsoleLine(output::add, "as Dora send current lobby-4");
        assertEquals("lobby-4", players.getOnlinePlayer(dora).getConnectedService().getServerName());
        // An unknown player and an unknown service each produce a message prefixed with the
        // sender's name.
        node.handleConsoleLine(output::add, "as Dora send Nobody lobby-4");
        node.handleConsoleLine(output::add, "as Dora send Eve lobby-9");
        assertEquals(List.of("[Dora] §cKein Spieler zum senden gefunden.", "[Dora] §cDer Service existiert nicht."), output);

        output.clear();
        node.handleConsoleLine(output::add, "glist");
        // All three now share lobby-4, listed as Finn, Eve, Dora, the order in which they reached
        // it; the vacated lobby-3 appears on the empty servers line.
        assertTrue(output.contains("§alobby-4 §e(3): §rFinn, Eve, Dora"), output.toString());
        assertTrue(output.stream().anyMatch(line -> line.startsWith("§7Leere Server: ") && line.contains("lobby-3")), output.toString());
    }
}
