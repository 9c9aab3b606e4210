/*
 * Owns the list of background operations and ties them to a BackgroundOperationTree view. It
 * creates root or child operations and adds each to the tree, passes their redraw requests to the
 * tree, and removes or cancels them. Most changes end by running every registered update listener.
 * setBackgroundOperationTree must be called before any operation is created or updated, because
 * those methods use the tree directly.
 */
package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.function.Function;

import t3.utils.docsview.DocsViewControllerCallback;

public class BackgroundOperationController {
  private ArrayList<BackgroundOperation> ops = new ArrayList<>();
  private BackgroundOperationTree backgroundOperationTree;
  /**
   * Applied to each operation being cancelled, with children handled before their parents.
   */
  private Function<BackgroundOperation, Void> cancelFunction;
  private ArrayList<Runnable> updateListeners = new ArrayList<>();

  public BackgroundOperationController(Function<BackgroundOperation, Void> cancelFunction) {
    this.cancelFunction = cancelFunction;
  }

  public void setBackgroundOperationTree(BackgroundOperationTree backgroundOperationTree) {
    this.backgroundOperationTree = backgroundOperationTree;
  }

  public BackgroundOperation createBackgroundOperation(DocsViewControllerCallback callbackForward, Function<String, Void> completionCallback, Function<String, Void> failureCallback, String title, int progressLineIndex, String... description) {
    BackgroundOperation op = new BackgroundOperation(this, callbackForward, completionCallback, failureCallback, title, progressLineIndex, description);
    // Keeps the newest operation first, at index 0.
    ops.add(0, op);
    backgroundOperationTree.addBackgroundOperation(op);
    notifyUpdateListeners();
    return op;
  }

  public BackgroundOperation createBackgroundOperation(BackgroundOperation parent, DocsViewControllerCallback callbackForward, Function<String, Void> completionCallback, Function<String, Void> failureCallback, String title, int progressLineIndex, String... description) {
    BackgroundOperation op = new BackgroundOperation(this, parent, callbackForward, completionCallback, failureCallback, title, progressLineIndex, description);
    ops.add(0, op);
    backgroundOperationTree.addBackgroundOperation(op);
    notifyUpdateListeners();
    return op;
  }

  public void selectOperation(BackgroundOperation op) {
    backgroundOperationTree.select(op);
  }

  public void updateBackgroundOperation(BackgroundOperation op) {
    backgroundOperationTree.updateBackgroundOperation(op);
    notifyUpdateListeners();
  }

  /**
   * Cancels children depth first before the operation itself. An operation still PENDING after the
   * cancel function runs is marked failed with "Cancelled", which also notifies its parent.
   * Running operations are left for the cancel function to end.
   */
  public void cancelBackgroundOperation(BackgroundOperation op) {
    for (BackgroundOperation childOp : op.childOperations) {
      cancelBackgroundOperation(childOp);
    }
    cancelFunction.apply(op);
    notifyUpdateListeners();
    if (op.getState() == BackgroundOperation.State.PENDING) {
      op.operationFailed("", "Cancelled");
    }
  }

  public BackgroundOperationTree getTree() {
    return backgroundOperationTree;
  }

  public void removeBackgroundOperation(BackgroundOperation op) {
    backgroundOperationTree.removeBackgroundOperation(op);
    // Detaching the forward callback stops a removed operation from passing further events on.
    op.releaseCallbackForward();
    ops.remove(op);
    notifyUpdateListeners();
  }

  /**
   * Only RUNNING operations are counted; pending, done and failed ones are not.
   */
  public int getNumberOfRunningBackgroundOperations() {
    int res = 0;
    for (BackgroundOperation op : ops) {
      if (op.getState() == BackgroundOperation.State.RUNNING) {
        res++;
      }
    }
    return res;
  }

  public void addUpdateListener(Runnable listener) {
    updateListeners.add(listener);
  }

  private void notifyUpdateListeners() {
    for (Runnable listener : updateListeners) {
      listener.run();
    }
  }

  public void releaseCallbackForward(DocsViewControllerCallback callbackForward) {
    // detach the given callback from every operation that forwards to it
    for (BackgroundOperation op : ops) {
      if (op.getCallbackForward() == callbackForward) {
        op.releaseCallbackForward();
      }
    }

  }
}
