// Stand-in for the CloudNet v3 parsed arguments of a sub-command, by the keys of their types.
package de.dytanic.cloudnet.command.sub;

import java.util.Map;
import java.util.Optional;

public class SubCommandArgumentWrapper {

    private final Map<String, Object> arguments;

    public SubCommandArgumentWrapper(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public Optional<Object> argument(String key) {
        return Optional.ofNullable(this.arguments.get(key));
    }
}
