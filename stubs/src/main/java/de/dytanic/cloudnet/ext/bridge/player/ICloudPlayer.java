// Stand-in for the CloudNet v3 bridge's online player.
package de.dytanic.cloudnet.ext.bridge.player;

public interface ICloudPlayer extends ICloudOfflinePlayer {

    PlayerExecutor getPlayerExecutor();

    NetworkServiceInfo getConnectedService();

    NetworkConnectionInfo getNetworkConnectionInfo();
}
