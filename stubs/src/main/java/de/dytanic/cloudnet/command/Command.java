// Stand-in for the CloudNet v3 console command.
package de.dytanic.cloudnet.command;

import de.dytanic.cloudnet.common.Properties;

public abstract class Command {

    protected final String[] names;
    protected String usage;
    protected String permission;
    protected String prefix;
    protected String description;

    protected Command(String... names) {
        this.names = names;
    }

    public String[] getNames() {
        return this.names;
    }

    public abstract void execute(ICommandSender sender, String command, String[] args, String commandLine, Properties properties);
}
