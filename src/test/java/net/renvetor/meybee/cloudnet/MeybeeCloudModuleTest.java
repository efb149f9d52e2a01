package net.renvetor.meybee.cloudnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.dytanic.cloudnet.CloudNet;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.cloudnet.nick.NickList;
import net.renvetor.meybee.cloudnet.user.CloudNetUserRepository;

import org.junit.jupiter.api.Test;

class MeybeeCloudModuleTest {

    @Test
    void moduleStartsUnderTheNode() throws Exception {
        CloudNet node = new CloudNet();
        assertInstanceOf(MeybeeCloudModule.class, node.loadModule(getClass().getClassLoader()));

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
    }
}
