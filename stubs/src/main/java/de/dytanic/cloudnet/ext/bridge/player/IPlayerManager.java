// Stand-in for the CloudNet v3 bridge's player manager. It also stands in for the proxies that
// report to the bridge: join and quit keep the online players and each service's player list.
// Its online players are command senders too; what they are sent goes to the console, prefixed
// with their name.
package de.dytanic.cloudnet.ext.bridge.player;

import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.common.concurrent.ITask;
import de.dytanic.cloudnet.driver.service.CloudServiceProvider;
import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;
import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPlayerManager {

    private final CloudServiceProvider services;
    private final Map<UUID, CloudPlayer> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private volatile ICommandSender console = System.out::println;

    public IPlayerManager(CloudServiceProvider services) {
        this.services = services;
    }

    public NetworkConnectionInfo join(String name, UUID uniqueId, String proxy, String server) {
        NetworkConnectionInfo connectionInfo = new NetworkConnectionInfo(uniqueId, name, this.enter(proxy, uniqueId, name));
        this.onlinePlayers.put(uniqueId, new CloudPlayer(connectionInfo, this.enter(server, uniqueId, name)));
        this.knownNames.put(uniqueId, name);
        return connectionInfo;
    }

    public NetworkConnectionInfo quit(UUID uniqueId) {
        CloudPlayer player = this.onlinePlayers.remove(uniqueId);
        if (player == null) return null;
        this.leave(player.getNetworkConnectionInfo().getNetworkService(), uniqueId);
        this.leave(player.connectedService, uniqueId);
        return player.getNetworkConnectionInfo();
    }

    public void setConsole(ICommandSender console) {
        this.console = console;
    }

    /**
     * The move takes effect at once, and a service of that name is created if none exists;
     * CloudNet's executor only asks the proxy, and the connected service changes once the proxy
     * reports it.
     */
    void connect(UUID uniqueId, String serviceName) {
        CloudPlayer player = this.onlinePlayers.get(uniqueId);
        if (player == null) return;
        this.leave(player.connectedService, uniqueId);
        player.connectedService = this.enter(serviceName, uniqueId, player.getName());
    }

    private NetworkServiceInfo enter(String serviceName, UUID uniqueId, String name) {
        ServiceInfoSnapshot service = this.services.getOrCreateService(serviceName);
        if (service.getProperty(BridgeServiceProperty.PLAYERS).isEmpty()) {
            service.setProperty(BridgeServiceProperty.PLAYERS, new CopyOnWriteArrayList<>());
        }
        service.getProperty(BridgeServiceProperty.PLAYERS).get().add(new ServicePlayer(uniqueId, name));
        return new NetworkServiceInfo(service.getUniqueId(), serviceName);
    }

    private void leave(NetworkServiceInfo serviceInfo, UUID uniqueId) {
        ServiceInfoSnapshot service = this.services.getCloudService(serviceInfo.getUniqueId());
        service.getProperty(BridgeServiceProperty.PLAYERS).ifPresent(players -> players.removeIf(player -> player.getUniqueId().equals(uniqueId)));
    }

    public ICloudPlayer getOnlinePlayer(UUID uniqueId) {
        return this.onlinePlayers.get(uniqueId);
    }

    public ICloudPlayer getFirstOnlinePlayer(String name) {
        return new ArrayList<>(this.onlinePlayers.values()).stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ITask<ICloudPlayer> getOnlinePlayerAsync(UUID uniqueId) {
        return ITask.completedTask(this.getOnlinePlayer(uniqueId));
    }

    /**
     * Knows only players that joined since start, and keeps them after quit; CloudNet reads
     * offline players from its database, which outlasts restarts.
     */
    public ITask<ICloudOfflinePlayer> getOfflinePlayerAsync(UUID uniqueId) {
        String name = this.knownNames.get(uniqueId);
        return ITask.completedTask(name == null ? null : () -> name);
    }

    private class CloudPlayer implements ICloudPlayer, ICommandSender {
        private final NetworkConnectionInfo connectionInfo;
        private volatile NetworkServiceInfo connectedService;

        CloudPlayer(NetworkConnectionInfo connectionInfo, NetworkServiceInfo connectedService) {
            this.connectionInfo = connectionInfo;
            this.connectedService = connectedService;
        }

        @Override
        public String getName() {
            return this.connectionInfo.getName();
        }

        @Override
        public void sendMessage(String message) {
            IPlayerManager.this.console.sendMessage("[" + this.getName() + "] " + message);
        }

        @Override
        public PlayerExecutor getPlayerExecutor() {
            return new PlayerExecutor(IPlayerManager.this, this.connectionInfo.getUniqueId());
        }

        @Override
        public NetworkServiceInfo getConnectedService() {
            return this.connectedService;
        }

        @Override
        public NetworkConnectionInfo getNetworkConnectionInfo() {
            return this.connectionInfo;
        }
    }
}
