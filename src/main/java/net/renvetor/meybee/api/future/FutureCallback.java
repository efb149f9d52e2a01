/*
 * Receives a future's outcome. Futures.addCallback sends success to callSuccess and failure to
 * onFailure.
 */
package net.renvetor.meybee.api.future;

import org.jetbrains.annotations.NotNull;

public interface FutureCallback<T> {

    default void callSuccess(T value) {
        // Anything thrown by onSuccess is rerouted to onFailure, which by default prints the stack
        // trace.
        try {
            onSuccess(value);
        } catch (Throwable throwable) {
            onFailure(throwable);
        }
    }

    void onSuccess(T value);

    default void onFailure(@NotNull Throwable throwable) {
        throwable.printStackTrace();
    }

    default FutureCallback<T> combine(FutureCallback<T> other) {
        return new CombinedFutureCallback<>(this, other);
    }
}
