/*
 * Defines how a listener reacts to a received packet of one type, answering asynchronously with a
 * HandleResult. The default helpers build results: both continueHandling and stopHandling
 * overloads end in handleResult and differ only in the boolean flag. instantResult wraps a result
 * in an already completed future for listeners that finish synchronously.
 */
package net.renvetor.meybee.api.protocol.listener;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;

public interface PacketListener<P extends Packet> {
    CompletableFuture<HandleResult> handle(PacketServerConnection connection, P packet);

    default CompletableFuture<HandleResult> instantResult(HandleResult result) {
        return CompletableFuture.completedFuture(result);
    }

    default HandleResult continueHandling() {
        return continueHandling(null);
    }

    default HandleResult continueHandling(Object valueToReturnServerSide) {
        return handleResult(true, valueToReturnServerSide);
    }

    default HandleResult stopHandling() {
        return stopHandling(null);
    }

    default HandleResult stopHandling(Object valueToReturnServerSide) {
        return handleResult(false, valueToReturnServerSide);
    }

    default HandleResult handleResult(boolean continueHandling, Object valueToReturnServerSide) {
        return new HandleResult(continueHandling, valueToReturnServerSide);
    }

    @Getter
    class HandleResult {
        /**
         * True from continueHandling, false from stopHandling; the result value is null for the
         * no-argument forms.
         */
        private final boolean continueHandling;
        private final Object result;

        private HandleResult(boolean continueHandling, Object result) {
            this.continueHandling = continueHandling;
            this.result = result;
        }
    }
}
