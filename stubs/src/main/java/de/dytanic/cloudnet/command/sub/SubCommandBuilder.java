// Stand-in for the CloudNet v3 sub-command builder.
package de.dytanic.cloudnet.command.sub;

import java.util.ArrayList;
import java.util.Collection;

public class SubCommandBuilder {

    private final Collection<SubCommand> subCommands = new ArrayList<>();

    public static SubCommandBuilder create() {
        return new SubCommandBuilder();
    }

    public SubCommandBuilder generateCommand(SubCommandExecutor executor, QuestionAnswerType<?>... types) {
        this.subCommands.add(new SubCommand(executor, types));
        return this;
    }

    public Collection<SubCommand> getSubCommands() {
        return this.subCommands;
    }
}
