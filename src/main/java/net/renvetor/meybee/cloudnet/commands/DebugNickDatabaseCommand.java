/*
 * Registers the "debugnicklist" console command, whose four subcommands read the shared NickList.
 * "list" prints every entry and "refresh" calls refresh and reports the entry count. "info" prints
 * the entry whose nick name matches case-insensitively, and "listreserved" prints only entries
 * that have a reservator. Each subcommand is a lambda registered through SubCommandBuilder, and
 * all entry output goes through the send helper.
 */
package net.renvetor.meybee.cloudnet.commands;

import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.command.sub.SubCommandArgumentTypes;
import de.dytanic.cloudnet.command.sub.SubCommandBuilder;
import de.dytanic.cloudnet.command.sub.SubCommandHandler;

import net.renvetor.meybee.cloudnet.nick.NickList;
import net.renvetor.meybee.cloudnet.nick.NickListEntry;

public class DebugNickDatabaseCommand extends SubCommandHandler {

  public DebugNickDatabaseCommand(NickList nickList) {
    super(SubCommandBuilder.create()
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          // Iterates the list returned by entries() directly, so every entry is printed, reserved
          // or not.
          for (NickListEntry entry : nickList.entries()) {
            send(sender, entry);
          }
        }, SubCommandArgumentTypes.anyStringIgnoreCase("list"))
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          sender.sendMessage("Refreshing nick list...");
          nickList.refresh();
          sender.sendMessage("Refreshed nick list with " + nickList.entries().size());
        }, SubCommandArgumentTypes.anyStringIgnoreCase("refresh"))
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          // The validator on the dynamicString argument below accepts only names that match some
          // entry case-insensitively. The same match is repeated here to fetch that entry.
          String name = args.argument("name").get().toString();
          NickListEntry entry = nickList.entries().stream()
              .filter(nickListEntry -> nickListEntry.getNick().getName().equalsIgnoreCase(name))
              .findFirst().get();
          send(sender, entry);
        }, SubCommandArgumentTypes.exactStringIgnoreCase("info"),
            SubCommandArgumentTypes.dynamicString("name", "Unbekannter Name",
                input -> nickList.entries().stream().anyMatch(
                    nickListEntry -> nickListEntry.getNick().getName().equalsIgnoreCase(input))))
        .generateCommand((subCommand, sender, command, args, commandLine, properties,
            internalProperties) -> {
          // Only entries whose Optional reservator is present are printed, which are the nicks
          // currently held by a player.
          for (NickListEntry entry : nickList.entries()) {
            if (entry.getReservator().isPresent()) {
              send(sender, entry);
            }
          }
        }, SubCommandArgumentTypes.anyStringIgnoreCase("listreserved")).getSubCommands(),
        "debugnicklist");
    this.usage = "debugnicklist list|info|listreserved";
    this.permission = "meybee.command.debugnicklist";
    this.prefix = "meybee";
    this.description = "Debug Nick List Entries";
  }

  /**
   * Uses the nullable reservator() rather than the Optional getter, so string concatenation prints
   * "reservator: null" for free entries.
   */
  private static void send(ICommandSender sender, NickListEntry entry) {
    sender.sendMessage("Entry nick: " + entry.getNick().toMinimalString() + " reservator: " + entry
        .reservator());
  }
}
