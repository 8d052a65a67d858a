/*
 * Drives AbstractTask through TaskRunner and checks the order of hooks and callbacks for success,
 * failure and cancellation. It also checks how cancelling spreads through a shared parent token.
 * RecordingTask serves as both the task and its callback, appending a tag to one list for each
 * call. The first two tests block on its latch until onFinish runs rather than assume when the
 * work completes.
 */
package com.alibaba.pdns.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class TaskRunnerTest {

    /** Records the hooks and callbacks that ran, in order. */
    static class RecordingTask extends AbstractTask<String> implements TaskCallback {
        final List<String> calls = new ArrayList<String>();
        /**
         * Released by onFinish. Tests wait up to five seconds on it, and a timeout fails the await
         * assertion.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        final Throwable failure;
        /**
         * Left null in the first two tests. The waiting test sets it to a collector that queues
         * the runnable without running it.
         */
        Executor executor;

        /**
         * parent is the cancel token the task links to, or null. When failure is non-null,
         * doInBackground throws it to force the error path.
         */
        RecordingTask(CancelToken.Cancellable parent, Throwable failure) {
            super(parent);
            this.failure = failure;
        }

        @Override
        protected String doInBackground() throws Throwable {
            calls.add("doInBackground");
            // Progress 50 with the argument "half" is recorded as "onProgress 50 half", which the
            // tests expect right after doInBackground.
            publishProgress(50, "half");
            if (failure != null) {
                throw failure;
            }
            return "done";
        }

        @Override
        protected void onSuccess(Object result) {
            calls.add("onSuccess " + result);
        }

        @Override
        protected void onError(Throwable throwable, boolean isCancel) {
            // Records the message and the cancel flag, so a thrown IllegalStateException("boom")
            // shows as "onError boom false".
            calls.add("onError " + throwable.getMessage() + " " + isCancel);
        }

        @Override
        protected void onFinish() {
            calls.add("onFinish");
            finished.countDown();
        }

        @Override
        public Executor getExecutor() {
            return executor;
        }

        @Override
        public void onProgress(int progressIndex, Object... args) {
            // Records only the first extra argument, which is "half" for the single
            // publishProgress call above.
            calls.add("onProgress " + progressIndex + " " + args[0]);
        }

        @Override
        public void onCancelError(CancelToken.TaskException te) {
            calls.add("onCancelError");
        }

        @Override
        public void onCancelled() {
            calls.add("onCancelled");
        }
    }

    @Test
    public void taskRunsToSuccessWithProgress() throws Exception {
        RecordingTask task = new RecordingTask(null, null);
        TaskRunner.start(task, task);
        assertTrue(task.finished.await(5, TimeUnit.SECONDS));
        assertEquals(AbstractTask.Status.SUCCESS, task.getStatus());
        assertEquals("done", task.getResult());
        assertTrue(task.isDone());
        assertEquals("[doInBackground, onProgress 50 half, onSuccess done, onFinish]", task.calls.toString());
    }

    @Test
    public void throwingTaskEndsInError() throws Exception {
        RecordingTask task = new RecordingTask(null, new IllegalStateException("boom"));
        TaskRunner.start(task, task);
        assertTrue(task.finished.await(5, TimeUnit.SECONDS));
        assertEquals(AbstractTask.Status.ERROR, task.getStatus());
        assertEquals("[doInBackground, onProgress 50 half, onError boom false, onFinish]", task.calls.toString());
    }

    @Test
    public void taskCancelledWhileWaitingNeverRuns() {
        final List<Runnable> held = new ArrayList<Runnable>();
        RecordingTask task = new RecordingTask(null, null);
        // Because the runnable is only collected, the task stays WAITING until held.get(0).run()
        // is called.
        task.executor = held::add;
        TaskRunner.start(task, task);
        assertEquals(AbstractTask.Status.WAITING, task.getStatus());
        // Cancelling twice must still yield just one onCancelError and one onCancelled in the
        // expected list.
        task.cancel();
        task.cancel();
        // Running the queued work after the cancel must not reach doInBackground, and the status
        // must end as CANCELLED.
        held.get(0).run();
        assertEquals(AbstractTask.Status.CANCELLED, task.getStatus());
        assertEquals("[onCancelError, onCancelled]", task.calls.toString());
    }

    @Test
    public void cancelReachesTheParent() {
        RecordingTask parent = new RecordingTask(null, null);
        // Child and sibling share parent as their cancel token. Cancelling the child must
        // therefore mark the parent, and through it the sibling.
        RecordingTask child = new RecordingTask(parent, null);
        RecordingTask sibling = new RecordingTask(parent, null);
        assertFalse(sibling.isCancelled());
        child.cancel();
        assertTrue(parent.isCancelled());
        assertTrue(sibling.isCancelled());
    }
}
