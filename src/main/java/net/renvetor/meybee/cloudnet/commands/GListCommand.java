/*
 * Implements "glist". It collects the player names from each cloud service's bridge PLAYERS
 * property and prints one line per service that has players, in name order. It then prints one
 * line naming the empty services and a final total. A service without the PLAYERS property gets an
 * empty list and is counted as empty.
 */
package net.renvetor.meybee.cloudnet.commands;

import de.dytanic.cloudnet.command.Command;
import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.common.Properties;
import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;
import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;
import de.dytanic.cloudnet.ext.bridge.player.ServicePlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GListCommand extends Command {
  public GListCommand() {
    super("glist");
    this.permission = "network.command.glist";
    this.description = "List all players network";
    this.usage = "glist";
  }

  @Override
  public void execute(ICommandSender sender, String command, String[] args, String commandLine, Properties properties) {
    Map<String, List<String>> servers = new HashMap<>();
    // Sum of every service's list size, so a player listed by more than one service is counted
    // once per service.
    int totalPlayers = 0;
    for (ServiceInfoSnapshot cloudService : CloudNetDriver.getInstance().getCloudServiceProvider().getCloudServices()) {
      List<String> playerNames = new ArrayList<>();
      cloudService.getProperty(BridgeServiceProperty.PLAYERS).ifPresent(servicePlayers -> {
        for (ServicePlayer servicePlayer : servicePlayers) {
          playerNames.add(servicePlayer.getName());
        }
      });
      totalPlayers += playerNames.size();
      servers.put(cloudService.getName(), playerNames);
    }
    List<String> emptyServers = new ArrayList<>();
    // Sorting with String::toString is plain case-sensitive lexicographic order. For example
    // "Lobby-10" comes before "Lobby-2", and "Lobby" before "lobby".
    servers.keySet().stream().sorted(Comparator.comparing(String::toString)).forEach(serverName -> {
      List<String> playerNames = servers.get(serverName);
      if (playerNames.isEmpty()) {
        emptyServers.add(serverName);
        return;
      }
      // The § codes are Minecraft color codes: green name, yellow count, then reset before the
      // player names.
      sender.sendMessage("§a" + serverName + " §e(" + playerNames.size() + "): §r" + String.join(", ", playerNames));
    });
    if (!emptyServers.isEmpty())
      sender.sendMessage("§7Leere Server: §r" + String.join(", ", emptyServers));
    sender.sendMessage("§7Es sind §a" + totalPlayers + " §7Spieler auf dem Netzwerk.");
  }
}
