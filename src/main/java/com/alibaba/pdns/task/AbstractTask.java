/*
 * Base for background tasks that hold a status, a result and an optional callback, and that can be
 * chained to a parent cancellable. Subclasses supply doInBackground, onSuccess and onError, while
 * status, callback and result are set only through package-private setters. Cancellation is shared
 * upward: cancelling a task also cancels its parent, and isCancelled reports true whenever the
 * parent is cancelled.
 */
package com.alibaba.pdns.task;

import java.util.concurrent.Executor;

public abstract class AbstractTask<ResultType> implements CancelToken.Cancellable {


    private TaskCallback callback = null;
    private volatile boolean cancelled = false; //是否取消
    private volatile Status status = Status.IDLE; //状态
    private final CancelToken.Cancellable parent;//父类任务，取消时一并取消父类任务

    private ResultType result;


    public AbstractTask() {
        this(null);
    }

    public AbstractTask(CancelToken.Cancellable parent) {
        this.parent = parent;
    }


    /**
     * The codes order the lifecycle: isDone treats any code above STARTED, that is SUCCESS,
     * CANCELLED or ERROR, as finished.
     */
    public enum Status {IDLE(0), WAITING(1), STARTED(2), SUCCESS(3), CANCELLED(4), ERROR(5);


        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * 进度回调
     *
     * @param progressIndex
     * @param args
     */
    protected void onProgress(int progressIndex, Object... args) {


    }

    /**
     * 取消错误回调
     *
     * @param te 错误
     */
    protected void onCancelError(CancelToken.TaskException te) {


    }

    /**
     * 后台业务处理
     *
     * @return 数据结果
     * @throws Throwable
     */
    abstract protected ResultType doInBackground() throws Throwable;


    abstract protected void onSuccess(Object result);

    abstract protected void onError(Throwable throwable, boolean isCancel);

    protected void onPreExecute() {

    }

    protected void onFinish() {

    }

    protected void onCancelled() {


    }


    public TaskConfig getConfig() {
        return null;

    }

    public Executor getExecutor() {
        return null;
    }

    protected void onCancelRequested() {

    }


    protected final void publishProgress(final int progressIndex, final Object... args) {
        final TaskCallback cb = callback;
        if (cb != null) {
            cb.onProgress(progressIndex, args);
        }
    }

    @Override
    public final boolean isCancelled() {
        return cancelled || status == Status.CANCELLED || (parent != null && parent.isCancelled());
    }

    public final boolean isDone() {
        return status.getCode() > Status.STARTED.getCode();
    }

    public final Status getStatus() {
        return status;
    }

    public final ResultType getResult() {
        return result;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    /**
     * 取消
     */
    @Override
    public final synchronized void cancel() {
        // The cancelled flag makes repeated calls do nothing, and synchronized keeps two threads
        // from both running the hooks; the parent's cancel is skipped when the parent already
        // reports cancelled.
        if (!cancelled) {
            cancelled = true;
            onCancelRequested();
            if (parent != null && !parent.isCancelled()) {
                parent.cancel();
            }
            // Cancel callbacks fire only for a task still WAITING, since canCancelWhileStarted
            // returns false; a started or finished task is only flagged. With no callback set, the
            // task's own hooks run only if it implements TaskCallback.
            if (status == Status.WAITING || (status == Status.STARTED && canCancelWhileStarted())) {
                final TaskCallback cb = callback;
                if (cb != null) {//有客户自己的回调
                    cb.onCancelError(new CancelToken.TaskException("cancelled by user"));
                    cb.onCancelled();
                } else {//自身即为TaskCallback时走自身回调
                    if (this instanceof TaskCallback) {
                        onCancelError(new CancelToken.TaskException("cancelled by user"));
                        onCancelled();
                    }
                }
            }
        }
    }

    final void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    final void setResult(ResultType result) {
        this.result = result;
    }


    private boolean canCancelWhileStarted() {
        return false;
    }


}
