/*
 * Wires Meybee into a CloudNet node as a driver module. On LOADED it creates and publishes the
 * MeybeeCloud instance, loads database dependencies and libraries, and boots it. It then registers
 * the user repository and nick list, starts the packet server and adds console commands. On
 * STARTED it registers the user event listener and tries to load the MariaDB JDBC driver. The
 * packet server receives the nick and user-data listeners and is registered as a provider. It also
 * feeds a wallet cache publisher and, when configured, a shop poller that runs once a minute.
 */
package net.renvetor.meybee.cloudnet;

import de.dytanic.cloudnet.CloudNet;
import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.module.ModuleLifeCycle;
import de.dytanic.cloudnet.driver.module.ModuleTask;
import de.dytanic.cloudnet.driver.module.driver.DriverModule;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.MeybeeInstanceHolder;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.ProtocolConfig;
import net.renvetor.meybee.api.protocol.nick.DeleteNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacket;
import net.renvetor.meybee.api.protocol.nick.UnnickPacket;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.repository.DependencyLoader;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.scope.publisher.cache.CloudCachePublisher;
import net.renvetor.meybee.api.user.scope.publisher.cache.PacketCachePublisher;
import net.renvetor.meybee.cloudnet.commands.DebugNickDatabaseCommand;
import net.renvetor.meybee.cloudnet.commands.DebugPacketServerConnectionsCommand;
import net.renvetor.meybee.cloudnet.commands.GListCommand;
import net.renvetor.meybee.cloudnet.commands.SendCommand;
import net.renvetor.meybee.cloudnet.nick.DeleteNickPacketListener;
import net.renvetor.meybee.cloudnet.nick.NickList;
import net.renvetor.meybee.cloudnet.nick.NickListDatabase;
import net.renvetor.meybee.cloudnet.nick.RequestNickPacketListener;
import net.renvetor.meybee.cloudnet.nick.UnnickPacketListener;
import net.renvetor.meybee.cloudnet.user.CloudNetUserRepository;
import net.renvetor.meybee.cloudnet.user.UserDataRequestPacketListener;
import net.renvetor.meybee.cloudnet.user.UserListener;
import net.renvetor.meybee.cloudnet.woominecraft.WooMinecraft;
import net.renvetor.meybee.cloudnet.woominecraft.WooMinecraftConfig;

public class MeybeeCloudModule extends DriverModule {

    @ModuleTask(event = ModuleLifeCycle.LOADED)
    public void load() {
        MeybeeCloud meybee = new MeybeeCloud();
        // The instance is published to the holder before dependency loading, boot or any provider
        // registration runs.
        MeybeeInstanceHolder.setMeybee(meybee);

        DependencyLoader.loadRecursive(getClass(), "net.renvetor.meybee.common.database");
        DependencyLoader.loadLibs();

        // boot catches its own exceptions, so a partial boot does not stop the remaining load
        // steps.
        meybee.boot();

        UserRepository userRepository = new CloudNetUserRepository();
        meybee.registerProvider(UserRepository.class, userRepository);

        User.GROUP_KEY.addDefaultPublisher(new CloudCachePublisher(false, true, false));

        NickList nickList = new NickListDatabase();
        meybee.registerProvider(NickList.class, nickList);

        // Runs after the nick list exists, because the nick packet listeners and the debug command
        // share this same instance.
        startPacketServer(nickList);

        CloudNet.getInstance().getCommandMap().registerCommand(new DebugNickDatabaseCommand(nickList));
        CloudNet.getInstance().getCommandMap().registerCommand(new GListCommand());
        CloudNet.getInstance().getCommandMap().registerCommand(new SendCommand());
    }

    @ModuleTask(event = ModuleLifeCycle.STARTED)
    public void start() {
        CloudNetDriver.getInstance().getEventManager().registerListener(new UserListener());

        try {
            // A missing driver class only logs a warning and does not stop the module from
            // starting.
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            Meybee.getLogger().warning("Could not find MariaDB driver.");
        }
    }

    private void startPacketServer(NickList nickList) {
        ProtocolConfig protocolConfig;
        try {
            // A failure to read the protocol config aborts the whole load by rethrowing as
            // RuntimeException. registerShop instead prints such errors and continues.
            protocolConfig = Meybee.getInstance().getProvider(GsonProvider.class).preLoadAndGetConfig(ProtocolConfig.class);
        } catch (IOException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        PacketRegistry packetRegistry = new PacketRegistry();
        // The server is created before the listeners are registered, because
        // DeleteNickPacketListener needs a reference to it.
        PacketServer packetServer = new PacketServer(PacketRegistry.DEFAULT_NAME, protocolConfig.getHost(), protocolConfig.getPort(), packetRegistry);
        // All four listeners are registered with the same priority value, 0.
        packetRegistry.registerListener(RequestNickPacket.class, new RequestNickPacketListener(nickList), 0);
        packetRegistry.registerListener(UnnickPacket.class, new UnnickPacketListener(nickList), 0);
        packetRegistry.registerListener(DeleteNickPacket.class, new DeleteNickPacketListener(nickList, packetServer), 0);
        packetRegistry.registerListener(UserDataRequestPacket.class, new UserDataRequestPacketListener(), 0);

        // Started only after every listener is registered, so no incoming packet type is missed.
        packetServer.start();
        Meybee.getInstance().registerProvider(packetServer);

        CloudNet.getInstance().getCommandMap().registerCommand(new DebugPacketServerConnectionsCommand(packetServer));

        registerShop(packetServer);
        // The wallet key gets its packet-based publisher only after the server has started.
        User.WALLET_KEY.addDefaultPublisher(new PacketCachePublisher(packetServer));
    }

    private void registerShop(PacketServer packetServer){
        try {
            WooMinecraftConfig wooMinecraftConfig = Meybee.getInstance().getProvider(GsonProvider.class)
                    .preLoadAndGetConfig(WooMinecraftConfig.class);
            // A missing URL or key silently leaves the shop disabled.
            if(wooMinecraftConfig.getUrl() == null || wooMinecraftConfig.getKey() == null) {
                return;
            }
            WooMinecraft wooMinecraft = new WooMinecraft(wooMinecraftConfig, packetServer);

            // Uses a dedicated single-thread scheduler. The first check runs one minute after
            // load, then once a minute. The task catches its own exceptions because a throwing
            // task would stop scheduleAtFixedRate from running it again.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
                try {
                    wooMinecraft.check();
                } catch (Exception exception) {
                    Meybee.getLogger().log(Level.WARNING, "Error refreshing shop purchases", exception);
                }
            }, 1, 1, TimeUnit.MINUTES);

        } catch (IOException | InstantiationException | IllegalAccessException exception) {
            // If the shop config cannot be read, the stack trace is printed and loading continues
            // without the shop.
            exception.printStackTrace();
        }

    }
}
