/*
 * Implements "send <player|current> <service>". It fills a list of players to move, checks that
 * the named target service exists, and then asks each player's executor to connect there. Only an
 * ICloudPlayer sender with exactly two arguments gets past the first check; any other sender
 * receives the usage string. readPlayersToSend fills the caller's list either with everyone on the
 * sender's current service or with one online player found by name.
 */
package net.renvetor.meybee.cloudnet.commands;

import de.dytanic.cloudnet.CloudNet;
import de.dytanic.cloudnet.command.Command;
import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.common.Properties;
import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;
import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;
import de.dytanic.cloudnet.ext.bridge.player.ICloudPlayer;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;
import de.dytanic.cloudnet.ext.bridge.player.NetworkServiceInfo;
import de.dytanic.cloudnet.ext.bridge.player.ServicePlayer;

import java.util.ArrayList;
import java.util.List;

public class SendCommand extends Command {

  public SendCommand() {
    super("send");
    this.permission = "network.command.send";
    this.description = "Sends a player";
    this.usage = "send <player|current> <service>";
  }

  @Override
  public void execute(ICommandSender sender, String command, String[] args, String commandLine, Properties properties) {
    // The pattern-matching instanceof binds cloudSender only when the sender is an ICloudPlayer,
    // so a console sender always gets the usage text.
    if (args.length != 2 || !(sender instanceof ICloudPlayer cloudSender)) {
      sender.sendMessage(usage);
      return;
    }

    List<ICloudPlayer> playersToSend = new ArrayList<>();

    readPlayersToSend(cloudSender, playersToSend, args);
    // The list stays empty when the named player is not online or the current service reports no
    // players.
    if (playersToSend.isEmpty()) {
      sender.sendMessage("§cKein Spieler zum senden gefunden.");
      return;
    }

    String serviceName = args[1];
    // The existence check comes before any connect call, so an unknown service name moves nobody.
    // The raw argument is what each player is sent to.
    ServiceInfoSnapshot infoSnapshot = CloudNet.getInstance().getCloudServiceProvider().getCloudServiceByName(serviceName);
    if (infoSnapshot == null) {
      sender.sendMessage("§cDer Service existiert nicht.");
      return;
    }
    for (ICloudPlayer player : playersToSend) {
      player.getPlayerExecutor().connect(serviceName);
    }
  }

  private void readPlayersToSend(ICloudPlayer sender, List<ICloudPlayer> playersToSend, String[] args) {
    IPlayerManager playerManager = CloudNet.getInstance().getServicesRegistry().getFirstService(IPlayerManager.class);
    // For "current", the sender's connected service is resolved by unique id. Each bridge player
    // listed there is turned into an online ICloudPlayer by UUID, so the sender is included
    // whenever that service lists them.
    if (args[0].equalsIgnoreCase("current")) {
      NetworkServiceInfo serviceInfo = sender.getConnectedService();
      ServiceInfoSnapshot infoSnapshot = CloudNet.getInstance().getCloudServiceProvider().getCloudService(serviceInfo.getUniqueId());
      infoSnapshot.getProperty(BridgeServiceProperty.PLAYERS).ifPresent(servicePlayers -> {
        for (ServicePlayer servicePlayer : servicePlayers) {
          playersToSend.add(playerManager.getOnlinePlayer(servicePlayer.getUniqueId()));
        }
      });
    } else {
      String name = args[0];
      // Name lookup through the player manager; a null result means no online match and adds
      // nothing.
      ICloudPlayer cloudPlayer = playerManager.getFirstOnlinePlayer(name);
      if (cloudPlayer != null) {
        playersToSend.add(cloudPlayer);
      }
    }
  }

}
