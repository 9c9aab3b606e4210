package t3.utils.backgroundoperationui;

import com.mongodb.internal.thread.DaemonThreadFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NullArgumentException;

/**
  * Execute Runnables asynchronously in order of submission.
  * Discard a task which has not been executed yet when new one is submitted.
  * Tasks submitted with method {@link #submit} can be canceled via the resulting Future.
  *
 */
public class DiscardingBackgroundTaskRunner {

    /**
     * Threads are daemons so pending work never keeps the JVM alive. The pool is shared by all
     * runner instances.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new DaemonThreadFactory("3T." + DiscardingBackgroundTaskRunner.class.getSimpleName()));

    private static class Task {
        public final Runnable runnable;
        public final CompletableFuture future = new CompletableFuture();

        private Task(final Runnable runnable) {
            this.runnable = runnable;
        }
    }

    private final Object mutex = new Object();
    private final AtomicReference<Task> latestTask = new AtomicReference<>();

    /**
     * Holding the mutex while running makes tasks of this runner execute one at a time. Each
     * submit also queues a process call, so extra calls find nothing and return.
     */
    private void process() {
        synchronized (mutex) {           
            final Task task = latestTask.getAndSet(null);
            if (task == null) {
                // There is no task or the task was replaced.
                // Return and wait for current thread finishing the last task.
                return;
            }
            try {
                if (!task.future.isCancelled()) {
                    task.runnable.run();
                }
                task.future.complete(null);
            } catch (Exception e) {
                task.future.completeExceptionally(e);
            }
        }
        // Check again for a task that may have been submitted
        // while the previous one was running.
        process();
    }
    
    /**
     * Submits task for execution, 
     * tasks which have not been executed yet are canceled.
     * @param runnable a task to execute
     * @return a future associated with the task, can be canceled.
     */
    public Future submit(final Runnable runnable) {
        if (runnable == null) {
            throw new NullArgumentException("runnable");
        }

       final Task task = new Task(runnable);

           // Only the newest unstarted task is kept. A task that is replaced before it starts is
           // cancelled and never runs.
           final Task previous = latestTask.getAndSet(task);
            if (previous != null) {
                previous.future.cancel(false);
            }

            POOL.submit(() -> {
                process();
            });

        return task.future;
   }

 
}
