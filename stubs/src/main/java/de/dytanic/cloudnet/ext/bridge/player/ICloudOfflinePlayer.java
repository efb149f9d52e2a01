// Stand-in for the CloudNet v3 bridge's offline player.
package de.dytanic.cloudnet.ext.bridge.player;

public interface ICloudOfflinePlayer {
    String getName();
}
