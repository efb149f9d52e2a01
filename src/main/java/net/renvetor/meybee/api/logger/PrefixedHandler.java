package net.renvetor.meybee.api.logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Puts the prefix in front of each record's message; the parent logger's handlers print it.
 */
public class PrefixedHandler extends Handler {

    private final String prefix;

    public PrefixedHandler(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void publish(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
