package net.renvetor.meybee.cloudnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dytanic.cloudnet.CloudNet;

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

    private static final CloudNet node = new CloudNet();
    private static Object module;

    @BeforeAll
    static void start() throws Exception {
        module = node.loadModule(MeybeeCloudModuleTest.class.getClassLoader());
    }

    @Test
    void moduleStartsUnderTheNode() throws Exception {
        assertInstanceOf(MeybeeCloudModule.class, module);

        assertInstanceOf(CloudNetUserRepository.class, Meybee.getInstance().getProvider(UserRepository.class));
        assertNotNull(Meybee.getInstance().getProvider(NickList.class));
        assertNotNull(Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("nick"));
        assertNotNull(Meybee.getInstance().getProvider(PacketServer.class, "global"));
        new Socket("localhost", PacketRegistry.DEFAULT_PORT).close();

        List<String> output = new ArrayList<>();
        for (String command : List.of("debugnicklist", "debugpacketserverconnections", "glist", "send")) {
            assertNotNull(node.getCommandMap().getCommand(command), command);
        }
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
        node.handleConsoleLine(System.out::println, "join Carl " + player + " proxy-1 lobby-1");
        assertTrue(repository.isUserRegistered(player));
        assertEquals("Carl", repository.getUser(player).getUserScope(User.NAME_KEY).getValueSyncSilent());
        assertTrue(repository.getUser(player).isOnline().get());

        List<String> output = new ArrayList<>();
        node.handleConsoleLine(output::add, "glist");
        assertEquals(List.of("§alobby-1 §e(1): §rCarl", "§aproxy-1 §e(1): §rCarl", "§7Es sind §a2 §7Spieler auf dem Netzwerk."), output);
        node.handleConsoleLine(System.out::println, "quit " + player);
        assertFalse(repository.isUserRegistered(player));
    }
}
