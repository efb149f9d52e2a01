/*
 * Registers the "debugpacketserverconnections" command, which shows the PacketServer's connection
 * map. "list" prints each connection's name and context name. "info" prints one connection's name,
 * groups, last ping time and context. The info name argument is checked with findConnection before
 * the handler runs, and the handler repeats that lookup to get the connection.
 */
package net.renvetor.meybee.cloudnet.commands;

import de.dytanic.cloudnet.command.sub.SubCommandArgumentTypes;
import de.dytanic.cloudnet.command.sub.SubCommandBuilder;
import de.dytanic.cloudnet.command.sub.SubCommandHandler;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public class DebugPacketServerConnectionsCommand extends SubCommandHandler {

  /**
   * A day-first pattern down to milliseconds, with the milliseconds joined to the seconds by a
   * colon.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");


  public DebugPacketServerConnectionsCommand(PacketServer packetServer) {
    super(SubCommandBuilder.create()
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          // An empty map is reported with a single message instead of a header with no rows under
          // it.
          if (packetServer.getConnections().isEmpty()) {
            sender.sendMessage("No connections present");
            return;
          }
          sender.sendMessage("All connections:");
          for (PacketServerConnection value : packetServer.getConnections().values()) {
            sender.sendMessage("- " + value.getName() + " (" + value.getContext().name() + ")");
          }
        }, SubCommandArgumentTypes.anyStringIgnoreCase("list"))
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          String name = args.argument("name").get().toString();
          PacketServerConnection connection = packetServer.findConnection(name).get();
          // MessageFormat fills {0} to {3} in argument order. Groups are joined with ", ", and
          // getLastPingTime is passed to new Date, which reads it as epoch milliseconds.
          sender.sendMessage(MessageFormat.format("Name: {0}\nGroups: {1}\nLast ping: {2}\nContext name: {3}",
              connection.getName(), String.join(", ", connection.getGroups()),
              DATE_FORMAT.format(new Date(connection.getLastPingTime())), connection.getContext().name()));
        }, SubCommandArgumentTypes.exactStringIgnoreCase("info"),
            SubCommandArgumentTypes.dynamicString("name", "Unbekannter Name",
                input -> packetServer.findConnection(input).isPresent())).getSubCommands(),
        "debugpacketserverconnections");
    this.usage = "debugpacketserverconnections list|info";
    this.permission = "meybee.command.debugpacketserverconnections";
    this.prefix = "meybee";
    this.description = "Debug Packet Server Connections";
  }
}
