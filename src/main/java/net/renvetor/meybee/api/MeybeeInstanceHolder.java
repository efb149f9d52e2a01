/*
 * Holds the process-wide Meybee singleton, which can be set once and is read by
 * Meybee.getInstance.
 */
package net.renvetor.meybee.api;

import org.jetbrains.annotations.NotNull;

public class MeybeeInstanceHolder {

    static Meybee meybee;

    public static void setMeybee(@NotNull Meybee meybee) {
        if (MeybeeInstanceHolder.meybee == null) {
            MeybeeInstanceHolder.meybee = meybee;
        } else {
            // A second call throws instead of replacing the first instance.
            throw new IllegalMonitorStateException("Singleton instance has already been set");
        }
    }
}
