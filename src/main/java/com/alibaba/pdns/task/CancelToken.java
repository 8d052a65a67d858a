/*
 * Groups the cancel contract with TaskException, which TaskRunner hands to onError when a running
 * task was cancelled.
 */
package com.alibaba.pdns.task;

/**
 * 取消相关的类型
 */
public final class CancelToken {

    public interface Cancellable {
        void cancel();

        boolean isCancelled();
    }

    public static class TaskException extends RuntimeException {
        public TaskException(String message) {
            super(message);
        }
    }
}
