/*
 * Drives background operations through their controller and tree widget, and tests the discarding
 * task runner. The first test creates an operation and checks that it appears as a tree row with a
 * detail child. It then reports progress and completion and checks the callback and the running
 * count. The second test submits tasks in bursts and checks which ones run, that a throwing task
 * ends its future exceptionally, and that a cancelled waiting task never runs.
 */
package t3.utils.backgroundoperationui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.google.common.util.concurrent.Uninterruptibles;

import t3.utils.Ui;

/** Background operations shown and finished in the tree, and the discarding task runner. */
class BackgroundOperationsTest {

    @Test
    void operationIsShownInTheTreeAndFinishes() {
        Shell shell = Ui.shell();
        shell.setLayout(new FillLayout());
        List<String> completed = new ArrayList<>();
        // The controller gets a function that returns null for every operation. The tree is
        // created next and handed back to the controller, so creating an operation adds a row.
        BackgroundOperationController controller = new BackgroundOperationController(op -> null);
        controller.setBackgroundOperationTree(new BackgroundOperationTree(shell, controller));
        shell.open();
        // The second argument receives the completion message. The title becomes the row text, and
        // the last argument becomes the row's first child.
        BackgroundOperation op = controller.createBackgroundOperation(null, message -> {
            completed.add(message);
            return null;
        }, null, "Export items", 0, "to items.json");
        Tree tree = Ui.find(shell, Tree.class, t -> true);
        TreeItem item = tree.getItem(0);
        assertTrue(item.getText().startsWith("Export items"), item.getText());
        assertTrue(item.getItem(0).getText().startsWith("to items.json"), item.getItem(0).getText());
        // At half progress the operation still counts as running. operationDone sets DONE, passes
        // its second argument to the callback and drops the count to 0; all of this is checked
        // after pending UI events are processed.
        op.updateProgress(5, 10);
        assertEquals(1, controller.getNumberOfRunningBackgroundOperations());
        op.operationDone("Export", "10 documents exported");
        Ui.flush();
        assertEquals(BackgroundOperation.State.DONE, op.getState());
        assertEquals(Collections.singletonList("10 documents exported"), completed);
        assertEquals(0, controller.getNumberOfRunningBackgroundOperations());
        shell.dispose();
    }

    @Test
    void runnerRunsTheLatestTaskAndDiscardsOnesNotStarted() throws Exception {
        DiscardingBackgroundTaskRunner runner = new DiscardingBackgroundTaskRunner();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        List<Future<?>> futures = new ArrayList<>();
        for (String name : List.of("first", "second", "third")) {
            // Tasks are submitted back to back, so earlier ones may still be waiting when a later
            // one arrives.
            futures.add(runner.submit(() -> ran.add(name)));
        }
        // Waiting on the last future bounds this step at five seconds, and that task must be the
        // last to run.
        futures.get(2).get(5, TimeUnit.SECONDS);
        assertEquals("third", ran.get(ran.size() - 1));
        for (int i = 0; i < 2; i++) {
            // each earlier task either ran or was cancelled, never both
            assertTrue(ran.contains(List.of("first", "second").get(i)) != futures.get(i).isCancelled());
        }
        Future<?> failing = runner.submit(() -> {
            throw new IllegalStateException("broken");
        });
        // A throwing task does not reach the caller: its future is a CompletableFuture that
        // completes exceptionally.
        assertTrue(Ui.waitFor(failing::isDone, 5000));
        assertTrue(((java.util.concurrent.CompletableFuture<?>) failing).isCompletedExceptionally());

        // a submit while a task runs returns at once, and a task cancelled before it starts never runs
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        runner.submit(() -> {
            started.countDown();
            // Waiting uninterruptibly keeps this task busy until release, even if its thread is
            // interrupted.
            Uninterruptibles.awaitUninterruptibly(release);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Submit must return within two seconds while the runner is busy. The queued task is
        // cancelled before release and must still be absent after a second of polling.
        Future<?> queued = assertTimeoutPreemptively(Duration.ofSeconds(2), () -> runner.submit(() -> ran.add("cancelled")));
        queued.cancel(false);
        release.countDown();
        assertFalse(Ui.waitFor(() -> ran.contains("cancelled"), 1000));
    }
}
