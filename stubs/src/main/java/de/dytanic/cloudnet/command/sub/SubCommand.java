// Stand-in for the CloudNet v3 sub-command: an executor for one list of argument types.
package de.dytanic.cloudnet.command.sub;

public class SubCommand {

    private final SubCommandExecutor executor;
    private final QuestionAnswerType<?>[] types;

    public SubCommand(SubCommandExecutor executor, QuestionAnswerType<?>[] types) {
        this.executor = executor;
        this.types = types;
    }

    public SubCommandExecutor getExecutor() {
        return this.executor;
    }

    public QuestionAnswerType<?>[] getTypes() {
        return this.types;
    }
}
