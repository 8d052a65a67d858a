/*
 * TaskRunner.start sets this on a task before handing it to the executor.
 */
package com.alibaba.pdns.task;

/**
 * 任务回调
 */
public interface TaskCallback {
    void onProgress(int progressIndex, Object... args);

    void onCancelError(CancelToken.TaskException te);

    void onCancelled();
}
