/*
 * Wraps a Runnable so that any throwable it raises is logged as a warning on the meybee logger
 * with a name, and is never rethrown. Pool threads therefore keep running, and callers see no
 * failure.
 */
package net.renvetor.meybee.api.future;

import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;

public final class ReportingRunnable implements Runnable {

    private final String name;
    private final Runnable runnable;

    public ReportingRunnable(String name, Runnable runnable) {
        this.name = name;
        this.runnable = runnable;
    }

    public ReportingRunnable(Runnable runnable) {
        // The default name is the wrapped runnable's class name.
        this(runnable.getClass().getName(), runnable);
    }

    @Override
    public void run() {
        try {
            this.runnable.run();
        } catch (Throwable throwable) {
            Meybee.getLogger().log(Level.WARNING, "Error running ReportingRunnable for " + this.name, throwable);
        }
    }
}
