/*
 * start attaches the callback, marks the task WAITING, hands runTask to the task's own executor or
 * a shared pool, and returns at once. runTask then moves the status to STARTED, calls onPreExecute
 * and doInBackground, and ends in SUCCESS with onSuccess, or in ERROR or CANCELLED with onError.
 * onFinish follows in either case. Cancellation is checked before the task starts and again after
 * doInBackground returns.
 */
package com.alibaba.pdns.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs an AbstractTask on its executor, or on a default background one, and drives its status and
 * hooks.
 */
public class TaskRunner {
    /**
     * A cached pool makes threads on demand and reuses idle ones; every task without an executor
     * shares it.
     */
    private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    public static <T> AbstractTask<T> start(final AbstractTask<T> task, TaskCallback callback) {
        task.setCallback(callback);
        // Set before submitting, so the status already reads WAITING even if the executor runs the
        // task late.
        task.setStatus(AbstractTask.Status.WAITING);
        Executor executor = task.getExecutor() != null ? task.getExecutor() : DEFAULT_EXECUTOR;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
        return task;
    }

    private static <T> void runTask(AbstractTask<T> task) {
        // Cancelled while waiting: cancel() has already called the cancel callbacks.
        if (task.isCancelled()) {
            task.setStatus(AbstractTask.Status.CANCELLED);
            return;
        }
        task.setStatus(AbstractTask.Status.STARTED);
        T result;
        try {
            task.onPreExecute();
            result = task.doInBackground();
        } catch (Throwable throwable) {
            // A throw from a task that was cancelled counts as a cancellation, and onError gets
            // true.
            boolean cancelled = task.isCancelled();
            task.setStatus(cancelled ? AbstractTask.Status.CANCELLED : AbstractTask.Status.ERROR);
            task.onError(throwable, cancelled);
            // onFinish also runs after a failure, but not when the task was cancelled before it
            // started.
            task.onFinish();
            return;
        }
        // A result that arrives after cancel() is thrown away: setResult is never called, and
        // onError gets a TaskException instead.
        if (task.isCancelled()) {
            task.setStatus(AbstractTask.Status.CANCELLED);
            task.onError(new CancelToken.TaskException("cancelled while running"), true);
        } else {
            task.setResult(result);
            task.setStatus(AbstractTask.Status.SUCCESS);
            task.onSuccess(result);
        }
        task.onFinish();
    }
}
