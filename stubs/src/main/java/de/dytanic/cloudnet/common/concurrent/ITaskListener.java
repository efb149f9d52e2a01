// Stand-in for the CloudNet v3 task listener.
package de.dytanic.cloudnet.common.concurrent;

public interface ITaskListener<T> {

    default void onComplete(ITask<T> task, T value) {
    }

    default void onCancelled(ITask<T> task) {
    }

    default void onFailure(ITask<T> task, Throwable throwable) {
    }
}
