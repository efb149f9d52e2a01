// Stand-in for the CloudNet v3 command map: keeps commands by name and dispatches console lines.
package de.dytanic.cloudnet.command;

import de.dytanic.cloudnet.common.Properties;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {

    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public void registerCommand(Command command) {
        for (String name : command.getNames()) {
            this.commands.put(name.toLowerCase(Locale.ROOT), command);
        }
    }

    public Command getCommand(String name) {
        return this.commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(ICommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        Command command = this.getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // Properties stay empty here; CloudNet fills them from the flags in the line.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length), commandLine, new Properties());
        return true;
    }
}
