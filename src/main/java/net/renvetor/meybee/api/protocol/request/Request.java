/*
 * Pairs a request id with the expected result type and the future to complete, stamping the
 * creation time at construction.
 */
package net.renvetor.meybee.api.protocol.request;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;

public class Request<T> {
    @Getter
    private final UUID id;

    @Getter
    private final Class<T> expectedResultType;

    @Getter
    private final CompletableFuture<T> resultFuture;

    @Getter
    private final long timeCreated;

    public Request(UUID id, Class<T> expectedResultType, CompletableFuture<T> resultFuture) {
        this.id = id;
        this.expectedResultType = expectedResultType;
        this.resultFuture = resultFuture;
        // Wall-clock milliseconds, so age is the difference from a later reading of the same
        // clock.
        this.timeCreated = System.currentTimeMillis();
    }
}
