/*
 * Immutable holder for a single long time value.
 */
package net.renvetor.meybee.api.protocol.ping;

import lombok.Getter;

public class Pong {
    @Getter
    private final long time;

    public Pong(long time) {
        this.time = time;
    }
}
