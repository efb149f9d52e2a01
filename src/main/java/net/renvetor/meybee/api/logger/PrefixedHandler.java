package net.renvetor.meybee.api.logger;

import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

/**
 * Prints each record to the console with the prefix in front of its message.
 */
public class PrefixedHandler extends ConsoleHandler {

    private final String prefix;

    public PrefixedHandler(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void publish(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.publish(record);
    }
}
