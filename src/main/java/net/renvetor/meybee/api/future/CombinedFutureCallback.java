/*
 * Passes one future outcome to two callbacks, always first and then second.
 */
package net.renvetor.meybee.api.future;

import org.jetbrains.annotations.NotNull;

public final class CombinedFutureCallback<T> implements FutureCallback<T> {

    private final FutureCallback<T> first, second;

    public CombinedFutureCallback(FutureCallback<T> first, FutureCallback<T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onSuccess(T value) {
        first.onSuccess(value);
        // If first throws, second is skipped. When this runs through callSuccess, the throwable
        // then reaches onFailure of both callbacks.
        second.onSuccess(value);
    }

    @Override
    public void onFailure(@NotNull Throwable throwable) {
        first.onFailure(throwable);
        second.onFailure(throwable);
    }
}
