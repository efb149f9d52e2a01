// Stand-in for the CloudNet v3 sub-command handler: runs the first sub-command whose argument
// types all accept the arguments.
package de.dytanic.cloudnet.command.sub;

import de.dytanic.cloudnet.command.Command;
import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.common.Properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SubCommandHandler extends Command {

    private final Collection<SubCommand> subCommands;

    public SubCommandHandler(Collection<SubCommand> subCommands, String... names) {
        super(names);
        this.subCommands = subCommands;
    }

    @Override
    public void execute(ICommandSender sender, String command, String[] args, String commandLine, Properties properties) {
        String failure = this.usage;
        for (SubCommand subCommand : this.subCommands) {
            QuestionAnswerType<?>[] types = subCommand.getTypes();
            if (types.length != args.length) continue;
            Map<String, Object> arguments = new HashMap<>();
            int i = 0;
            while (i < types.length && types[i].isValidInput(args[i])) {
                if (types[i].getKey() != null) arguments.put(types[i].getKey(), args[i]);
                i++;
            }
            if (i == types.length) {
                subCommand.getExecutor().execute(subCommand, sender, command, new SubCommandArgumentWrapper(arguments), commandLine, properties, new HashMap<>());
                return;
            }
            if (i > 0 && types[i].getInvalidMessage() != null) failure = types[i].getInvalidMessage();
        }
        sender.sendMessage(failure);
    }
}
