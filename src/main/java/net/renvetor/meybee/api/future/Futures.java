package net.renvetor.meybee.api.future;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers that attach a stage to a CompletableFuture and fail that stage with a TimeoutException
 * if it is still pending when the timeout elapses. The timeout never touches the source future and
 * never interrupts the running function. A result arriving late is dropped, because completing an
 * already completed stage does nothing.
 */
public class Futures {

    /**
     * Used only for the timeout checks. It is exposed through scheduledExecutor(), so shutting it
     * down there stops every pending timeout in this class. Threads are named meybee scheduled
     * futures 0, 1 and so on.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(12, new ThreadFactoryBuilder()
            .setNameFormat("meybee scheduled futures %s")
            .build());

    /**
     * Fixed at four threads with an unbounded queue, so one blocking task delays every task queued
     * behind it.
     */
    private static final Executor ASYNC_EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactoryBuilder()
            .setNameFormat("meybee async futures %s")
            .build());

    /**
     * Runs the task on the calling thread. In the wrappers below, the function therefore runs on
     * whichever thread completes the source, or on the caller if the source is already done.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    public static Executor directExecutor() {
        return DIRECT_EXECUTOR;
    }

    public static ScheduledExecutorService scheduledExecutor() {
        return SCHEDULED_EXECUTOR;
    }

    public static Executor asyncExecutor() {
        return ASYNC_EXECUTOR;
    }

    /**
     * Completes the given future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return The future
     */
    public static <T> CompletableFuture<T> timeoutAfter(CompletableFuture<T> future, long timeoutValue, TimeUnit timeoutUnit) {
        // An already completed future gets no timer and is returned unchanged.
        if (!future.isDone()) {
            // The inner isDone check skips futures that finished before the timer fired. With
            // timeoutValue 2 and SECONDS, the message reads Timeout after 2000ms.
            ScheduledFuture<?> scheduledFuture = SCHEDULED_EXECUTOR.schedule(() -> {
                if (!future.isDone()) {
                    future.completeExceptionally(new TimeoutException("Timeout after " + timeoutUnit.toMillis(timeoutValue) + "ms"));
                }
            }, timeoutValue, timeoutUnit);

            // Successful completion cancels the pending check, so the scheduler holds no timer for
            // it.
            future.thenAccept(t -> {
                scheduledFuture.cancel(true);
            });
        }
        // Returns the same instance it was given, so callers can keep chaining on it.
        return future;
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the old future
     * @param <R>          The type of the incoming future
     * @return The future
     */
    public static <T, R> CompletableFuture<R> thenApply(CompletableFuture<T> future, Function<? super T, ? extends R> function, long timeoutValue, TimeUnit timeoutUnit) {
        // Same as thenApplyAsync, but with the direct executor, so no thread hop takes place.
        return thenApplyAsync(future, function, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param consumer     The consumer to accept with
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> thenAccept(CompletableFuture<T> future, Consumer<? super T> consumer, long timeoutValue, TimeUnit timeoutUnit) {
        return thenAcceptAsync(future, consumer, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the old future
     * @param <R>          The type of the incoming future
     * @return The future
     */
    public static <T, R> CompletableFuture<R> thenApplyAsync(CompletableFuture<T> future, Function<? super T, ? extends R> function, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The timer starts at this call, so the wait for future and the run of function share one
        // budget. After a timeout, future keeps running and function may still run, but its result
        // is dropped.
        return timeoutAfter(future.thenApplyAsync(function, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param consumer     The consumer to accept
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> thenAcceptAsync(CompletableFuture<T> future, Consumer<? super T> consumer, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The returned stage carries no value. A timeout fails only that stage, while future
        // itself is unaffected.
        return timeoutAfter(future.thenAcceptAsync(consumer, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param consumer     The consumer to accept
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The type of the other future
     * @return A future with {@link Void} as result type
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBoth(CompletableFuture<T> future, CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> consumer, long timeoutValue, TimeUnit timeoutUnit) {
        // Direct-executor form of thenAcceptBothAsync.
        return thenAcceptBothAsync(future, other, consumer, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param consumer     The consumer to accept
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The type of the other future
     * @return A future with {@link Void} as result type
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBothAsync(CompletableFuture<T> future, CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> consumer, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The consumer runs only after both stages succeed. A failure of either one fails this
        // stage, and the timeout also covers the wait for other.
        return timeoutAfter(future.thenAcceptBothAsync(other, consumer, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param action       The action to execute
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> thenRun(CompletableFuture<T> future, Runnable action, long timeoutValue, TimeUnit timeoutUnit) {
        return thenRunAsync(future, action, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param action       The action to execute
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> thenRunAsync(CompletableFuture<T> future, Runnable action, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The action gets no value and runs only if future succeeds; otherwise its failure passes
        // through.
        return timeoutAfter(future.thenRunAsync(action, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param function     The function to apply
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The type of the other future
     * @param <V>          The incoming type
     * @return The incoming future
     */
    public static <T, U, V> CompletableFuture<V> thenCombine(CompletableFuture<T> future, CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> function, long timeoutValue, TimeUnit timeoutUnit) {
        return thenCombineAsync(future, other, function, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param function     The function to apply
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The type of the other future
     * @param <V>          The incoming type
     * @return The incoming future
     */
    public static <T, U, V> CompletableFuture<V> thenCombineAsync(CompletableFuture<T> future, CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> function, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The function runs only when both stages succeed, and the timeout spans the wait for the
        // slower one.
        return timeoutAfter(future.thenCombineAsync(other, function, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> thenCompose(CompletableFuture<T> future, Function<? super T, ? extends CompletionStage<U>> function, long timeoutValue, TimeUnit timeoutUnit) {
        // Direct-executor form of thenComposeAsync.
        return thenComposeAsync(future, function, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> thenComposeAsync(CompletableFuture<T> future, Function<? super T, ? extends CompletionStage<U>> function, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The returned stage completes only when the stage produced by function does, so the
        // timeout covers that inner work too.
        return timeoutAfter(future.thenComposeAsync(function, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> runAfterBoth(CompletableFuture<T> future, CompletionStage<?> other, Runnable action, long timeoutValue, TimeUnit timeoutUnit) {
        return runAfterBothAsync(future, other, action, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> runAfterBothAsync(CompletableFuture<T> future, CompletionStage<?> other, Runnable action, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The action runs only after both stages succeed and receives no values.
        return timeoutAfter(future.runAfterBothAsync(other, action, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param function     The function
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type of the future
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> applyToEither(CompletableFuture<T> future, CompletionStage<? extends T> other, Function<? super T, U> function, long timeoutValue, TimeUnit timeoutUnit) {
        // Direct-executor form of applyToEitherAsync.
        return applyToEitherAsync(future, other, function, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param function     The function
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type of the future
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> applyToEitherAsync(CompletableFuture<T> future, CompletionStage<? extends T> other, Function<? super T, U> function, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // Uses whichever of future and other completes first. If that one failed, this stage fails
        // even if the other later succeeds.
        return timeoutAfter(future.applyToEitherAsync(other, function, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> acceptEither(CompletableFuture<T> future, CompletionStage<? extends T> other, Consumer<? super T> action, long timeoutValue, TimeUnit timeoutUnit) {
        return acceptEitherAsync(future, other, action, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> acceptEitherAsync(CompletableFuture<T> future, CompletionStage<? extends T> other, Consumer<? super T> action, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // Same either-rule as applyToEitherAsync, but the consumer's stage carries no value.
        return timeoutAfter(future.acceptEitherAsync(other, action, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> runAfterEither(CompletableFuture<T> future, CompletionStage<?> other, Runnable action, long timeoutValue, TimeUnit timeoutUnit) {
        return runAfterEitherAsync(future, other, action, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param other        The other future
     * @param action       The action
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with {@link Void} as result type
     */
    public static <T> CompletableFuture<Void> runAfterEitherAsync(CompletableFuture<T> future, CompletionStage<?> other, Runnable action, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // Runs once either stage completes successfully. If the first to finish failed, the action
        // is skipped and its failure passes through.
        return timeoutAfter(future.runAfterEitherAsync(other, action, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param action       The action
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with the same result as the given future
     */
    public static <T> CompletableFuture<T> whenComplete(CompletableFuture<T> future, BiConsumer<? super T, ? super Throwable> action, long timeoutValue, TimeUnit timeoutUnit) {
        // Direct-executor form of whenCompleteAsync.
        return whenCompleteAsync(future, action, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param action       The action
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @return A future with the same result as the given future
     */
    public static <T> CompletableFuture<T> whenCompleteAsync(CompletableFuture<T> future, BiConsumer<? super T, ? super Throwable> action, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The result or exception of future passes through unchanged. If the action throws on a
        // successful future, the stage fails with that exception instead.
        return timeoutAfter(future.whenCompleteAsync(action, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply on success or exception
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> handle(CompletableFuture<T> future, BiFunction<? super T, Throwable, ? extends U> function, long timeoutValue, TimeUnit timeoutUnit) {
        // Direct-executor form of handleAsync.
        return handleAsync(future, function, DIRECT_EXECUTOR, timeoutValue, timeoutUnit);
    }

    /**
     * Completes the resulting future exceptionally with a {@link TimeoutException} if the given timeout was reached.
     *
     * @param future       The future
     * @param function     The function to apply on success or exception
     * @param executor     The executor to run the function in
     * @param timeoutValue The timeout value
     * @param timeoutUnit  The timeout unit
     * @param <T>          The type of the future
     * @param <U>          The incoming type
     * @return The incoming future
     */
    public static <T, U> CompletableFuture<U> handleAsync(CompletableFuture<T> future, BiFunction<? super T, Throwable, ? extends U> function, Executor executor, long timeoutValue, TimeUnit timeoutUnit) {
        // The function receives the value or the throwable, with the other one null. Its result
        // replaces both, so a failure can be turned into a value; a timeout still fails the stage.
        return timeoutAfter(future.handleAsync(function, executor), timeoutValue, timeoutUnit);
    }

    /**
     * Accepts the thrown exception, if not null when the future completes and passes on the future.
     *
     * @param future   The future
     * @param consumer The consuming function
     * @param <T>      The type of the future
     * @return The future
     */
    public static <T> CompletableFuture<T> exceptionally(CompletableFuture<T> future, Consumer<Throwable> consumer) {
        // Returns future itself rather than the whenComplete stage. The consumer cannot change the
        // outcome, and anything it throws stays in that discarded stage.
        future.whenComplete((t, throwable) -> {
            if (throwable != null) {
                consumer.accept(throwable);
            }
        });
        return future;
    }

    /**
     * Adds the callback to the given future.
     *
     * @param future   The future
     * @param callback The callback
     * @param <T>      The type of the future
     */
    public static <T> void addCallback(@NotNull CompletableFuture<T> future, @NotNull FutureCallback<T> callback) {
        // Runs on the completing thread, or right here if future is already done. A throwing
        // onSuccess is routed to onFailure through callSuccess.
        future.whenComplete((t, throwable) -> {
            if (throwable == null) {
                callback.callSuccess(t);
            } else {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Adds the callback to the given future.
     *
     * @param future   The future
     * @param callback The callback
     * @param executor The executor
     * @param <T>      The type of the future
     */
    public static <T> void addCallback(@NotNull CompletableFuture<T> future, @NotNull FutureCallback<T> callback, @NotNull Executor executor) {
        // Always hands the callback to executor, even when future is already complete.
        future.whenCompleteAsync((t, throwable) -> {
            if (throwable == null) {
                callback.callSuccess(t);
            } else {
                callback.onFailure(throwable);
            }
        }, executor);
    }

    /**
     * Adds the callback to the given future.
     *
     * @param future   The future
     * @param callback The callback
     * @param executor The executor
     * @param <T>      The type of the future
     */
    public static <T> void addCallback(@NotNull CompletableFuture<T> future, @NotNull FutureCallback<T> callback, @NotNull Executor executor, long timeout, TimeUnit timeoutUnit) {
        timeoutAfter(future.copy(), timeout, timeoutUnit).whenCompleteAsync((t, throwable) -> {
            if (throwable == null) {
                callback.callSuccess(t);
            } else {
                callback.onFailure(throwable);
            }
        }, executor);
    }

    /**
     * Adds the callback to the given future.
     *
     * @param future   The future
     * @param callback The callback
     * @param <T>      The type of the future
     */
    public static <T> void addCallback(@NotNull CompletableFuture<T> future, @NotNull FutureCallback<T> callback, long timeout, TimeUnit timeoutUnit) {
        timeoutAfter(future.copy(), timeout, timeoutUnit).whenComplete((t, throwable) -> {
            if (throwable == null) {
                callback.callSuccess(t);
            } else {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * This method creates a {@link CompletableFuture} that will complete with an exception
     *
     * @param throwable The throwable
     * @param <T>       The type of the future
     * @return The completed exceptionally future
     */
    public static <T> CompletableFuture<T> failedFuture(@NotNull Throwable throwable) {
        // Already failed on return, so join or get on it throws at once.
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }

    /**
     * Join the given async execution promises.
     *
     * @param executionPromises The execution promises.
     * @param <T>               the type of the execution
     * @return a joined promise
     */
    public static <T> CompletableFuture<List<T>> join(List<CompletableFuture<T>> executionPromises) {
        // Completes only when every promise is done. If any failed, the joined stage fails and no
        // list is built. An empty input yields an empty list at once.
        CompletableFuture<Void> joinedPromise = CompletableFuture.allOf(executionPromises.toArray(CompletableFuture[]::new));
        // join cannot block here because every promise is already done. List order follows the
        // input, e.g. [a, b] gives [result of a, result of b].
        return joinedPromise.thenApply(unused -> executionPromises.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()));
    }
}
