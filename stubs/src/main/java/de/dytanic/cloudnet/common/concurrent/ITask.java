// Stand-in for the CloudNet v3 task: completes once, like a future, and calls its listeners.
package de.dytanic.cloudnet.common.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * In this stub ITask is a class built on a CompletableFuture, unlike CloudNet, where ITask is an
 * interface that task classes implement.
 */
public class ITask<V> {

    private final CompletableFuture<V> future = new CompletableFuture<>();

    public static <V> ITask<V> completedTask(V value) {
        ITask<V> task = new ITask<>();
        task.complete(value);
        return task;
    }

    public void complete(V value) {
        this.future.complete(value);
    }

    public void fail(Throwable throwable) {
        this.future.completeExceptionally(throwable);
    }

    public ITask<V> onComplete(Consumer<V> consumer) {
        this.future.thenAccept(consumer);
        return this;
    }

    public ITask<V> onFailure(Consumer<Throwable> consumer) {
        this.future.whenComplete((value, throwable) -> {
            if (throwable != null) consumer.accept(throwable);
        });
        return this;
    }

    public ITask<V> addListener(ITaskListener<V> listener) {
        this.future.whenComplete((value, throwable) -> {
            if (throwable == null) listener.onComplete(this, value);
            else if (throwable instanceof CancellationException) listener.onCancelled(this);
            else listener.onFailure(this, throwable);
        });
        return this;
    }
}
