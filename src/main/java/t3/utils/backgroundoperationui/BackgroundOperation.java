/*
 * Tracks one background task for a progress tree view. It receives the task's progress, status and
 * completion calls through the DocsViewControllerCallback interface, records its state, counters
 * and description lines, and asks its controller to redraw after each change. Every such call is
 * also passed on to an optional forward callback. Operations can nest: a child registers with its
 * parent when constructed, tells the parent when it first reports progress and when it finishes,
 * and the parent completes once every registered child has finished. getProgress and
 * getTimeFormatted build the text shown on the progress and timing lines.
 */
package t3.utils.backgroundoperationui;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import t3.utils.QueryResult;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

public class BackgroundOperation implements DocsViewControllerCallback {
  /**
   * These flags start at bit 16, so they can be ORed with a progress line index kept in the low
   * byte of progressLineIndexAndFlags.
   */
  public static final int PROGRESS_IN_TITLE = 0x10000;
  public static final int ADD_PROGRESS_AT_END = 0x20000;
  /**
   * When set, this operation's progress is numFinishedChildren out of the number of registered
   * children, refreshed from childHasStarted and childHasFinished.
   */
  public static final int PROGRESS_AS_NUM_OF_FINISHED_CHILDREN = 0x40000;
  public static final int SHOW_PROGRESS_PERCENTAGE_ONLY = 0x80000;
  public static final int INDETERMINATE_PROGRESS = 0x100000; 
  public static final int SHOW_TIMER = 0x200000; 
  private final BackgroundOperationController controller;

  public enum State {
    RUNNING, DONE, ERROR, PENDING
  }

  /**
   * One displayed line of the operation; text is mutable so updateStatus can replace it in place.
   */
  class Description {
    BackgroundOperation parent;
    String text;

    Description(BackgroundOperation parent, String text) {
      this.parent = parent;
      this.text = text;
    }

  }

  private DocsViewControllerCallback callbackForward = null;
  /**
   * Starts as PENDING and the first updateProgress moves it to RUNNING. DONE and ERROR are
   * terminal, because each completion method returns early once isDone is true.
   */
  private State state = State.PENDING;
  String title;
  ArrayList<Description> descriptions = new ArrayList<>();
  private Function<String, Void> completionCallback;
  private Function<String, Void> failureCallback;
  private String doneMessage = "";
  private String errMessage = "";
  Description progressLine = null;
  Description timingLine = null;
  int progressLineIndexAndFlags; //low byte = progress line index, higher bits = flags such as PROGRESS_IN_TITLE
  long completed = 0;
  long target = 0;
  List<BackgroundOperation> childOperations = new ArrayList<>();
  BackgroundOperation parent = null;

  /**
   * Counts children that reached DONE or ERROR; compared with childOperations.size() to decide
   * when this operation completes.
   */
  int numFinishedChildren = 0;
  /**
   * Stays at -1 until the first progress update; getTimeFormatted reports zero time while it is
   * -1.
   */
  long startTime = -1;

  /**
   * Delegates all setup to the other constructor, then appends this operation to the parent's
   * child list, so the parent's child count grows as children are created.
   */
  BackgroundOperation(BackgroundOperationController controller, BackgroundOperation parent, DocsViewControllerCallback callbackForward, Function<String, Void> completionCallback, Function<String, Void> failureCallback,
                             String title, int progressLineIndexAndFlags, String... description) {
    this(controller, callbackForward, completionCallback, failureCallback, title, progressLineIndexAndFlags, description);
    this.parent = parent;
    if (parent != null) {
      parent.childOperations.add(this);
    }
  }

  BackgroundOperation(BackgroundOperationController controller, DocsViewControllerCallback callbackForward, Function<String, Void> completionCallback, Function<String, Void> failureCallback,
                             String title, int progressLineIndexAndFlags, String... description) {
    this.controller = controller;
    this.callbackForward = callbackForward;
    this.completionCallback = completionCallback;
    this.failureCallback = failureCallback;
    this.title = title;
    this.progressLineIndexAndFlags = progressLineIndexAndFlags;
    // For example, flags PROGRESS_IN_TITLE | 1 give progressIndex 1, so the second description
    // line becomes the progress line. An index past the last description leaves progressLine null
    // unless ADD_PROGRESS_AT_END supplies one.
    int progressIndex = progressLineIndexAndFlags & 0xFF;
    for (int i= 0; i < description.length; i++) {
      Description line = new Description(this, description[i]);
      descriptions.add(line);
      if (i == progressIndex) {
        progressLine = line;
      }
    }
    // An empty line appended after the given descriptions becomes the progress line, replacing any
    // line chosen by index.
    if ((progressLineIndexAndFlags & ADD_PROGRESS_AT_END) > 0) {
      progressLine = new Description(this, "");
      descriptions.add(progressLine);
    }

    // The timing line always goes last, after any appended progress line.
    if (isShowTiming()) {
      timingLine = new Description(this, "");
      descriptions.add(timingLine);
    }
  }

  boolean isShowProgressInTitle() {
    return (progressLineIndexAndFlags & PROGRESS_IN_TITLE) > 0;
  }

  boolean isShowProgressPercentageOnly() {
    return (progressLineIndexAndFlags & SHOW_PROGRESS_PERCENTAGE_ONLY) > 0;
  }

  boolean isShowTiming() {
    return (progressLineIndexAndFlags & SHOW_TIMER) > 0;
  }

  boolean isIndeterminate() {
    return (progressLineIndexAndFlags & INDETERMINATE_PROGRESS) > 0;
  }

  public boolean isDone() {
    return state == State.DONE || state == State.ERROR;
  }

  public void releaseCallbackForward() {
    callbackForward = null;
  }

  public DocsViewControllerCallback getCallbackForward() {
    return callbackForward;
  }

  public State getState() {
    return state;
  }

  public boolean isRoot() {
    return parent == null;
  }

  /**
   * Searches the whole subtree depth first and returns on the first descendant in ERROR.
   */
  public boolean hasChildError() {
    for (BackgroundOperation child : childOperations) {
      if (child.state == State.ERROR) {
        return true;
      }
      if (child.hasChildError()) {
        return true;
      }
    }
    return false;
  }

  void childHasStarted(BackgroundOperation child) {
    if ((progressLineIndexAndFlags & PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) > 0) {
      updateProgress(numFinishedChildren, childOperations.size());
    }
  }

  /**
   * Called once per child, from whichever completion method the child reaches first. When the
   * count reaches the number of children, this operation completes through operationDone, which
   * notifies its own parent in turn, so completion climbs the tree.
   */
  void childHasFinished(BackgroundOperation child) {
    numFinishedChildren++;
    if ((progressLineIndexAndFlags & PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) > 0) {
      updateProgress(numFinishedChildren, childOperations.size());
    }
    if (numFinishedChildren >= childOperations.size()) {
      operationDone();
    }
  }

  public void setCompletionCallback(Function<String, Void> completionCallback) {
    this.completionCallback = completionCallback;
  }

  public void setFailureCallback(Function<String, Void> failureCallback) {
    this.failureCallback = failureCallback;
  }

  private int taskId = -1;

  public int getTaskId() {
    return taskId;
  }

  @Override
  public void setTaskId(int taskId) {
    this.taskId = taskId;
  }

  @Override
  public void operationDone() {
    // This guard makes completion idempotent, so the callbacks and the parent notification run at
    // most once.
    if (isDone()) {
      return;
    }
    state = State.DONE;
    // Reports target of target so the bar reads full, and this also triggers the controller
    // redraw. State is already DONE here, so updateProgress neither starts the timer nor reports a
    // start to the parent.
    updateProgress(target, target);
    if (completionCallback != null) {
      // This variant passes an empty string, whereas the variant taking a message passes that
      // message.
      completionCallback.apply("");
    }

    if (callbackForward != null) {
      callbackForward.operationDone();
    }

    if (parent != null) {
      parent.childHasFinished(this);
    }
  }

  @Override
  public void operationDone(String title, String msg) {
    operationDone(title, msg, false);
  }

  @Override
  public void operationDone(String title, String msg, boolean showRefreshOption) {
    if (isDone()) {
      return;
    }
    state = State.DONE;
    // getProgress shows doneMessage in place of "done".
    doneMessage = msg;
    updateProgress(target, target);
    if (completionCallback != null) {
      completionCallback.apply(msg);
    }

    if (callbackForward != null) {
      callbackForward.operationDone(title, msg, showRefreshOption);
    }

    if (parent != null) {
      parent.childHasFinished(this);
    }
  }

  @Override
  public void operationFailed(String title, String errMsg) {
    if (isDone()) {
      return;
    }
    state = State.ERROR;
    errMessage = errMsg;
    // Unlike the done paths, progress is not updated here, so completed and target keep their last
    // values and the controller is asked to redraw directly.
    controller.updateBackgroundOperation(this);
    if (failureCallback != null) {
      failureCallback.apply(errMsg);
    }
    if (callbackForward != null) {
      callbackForward.operationFailed(title, errMsg);
    }

    if (parent != null) {
      parent.childHasFinished(this);
    }
  }

  @Override
  public boolean isCurrentTask(int taskId) {
    // The task id must match both here and, when a forward callback exists, on that callback.
    boolean res = (taskId == this.taskId);
    if (callbackForward != null) {
      res = res && callbackForward.isCurrentTask(taskId);
    }
    return res;
  }

  @Override
  public void updateProgress(long completed, long target) {
    // The first progress report, whatever its values, starts the timer and tells the parent that a
    // child has started.
    if (state == State.PENDING) {
      state = State.RUNNING;
      startTime = System.currentTimeMillis();
      if (parent != null) {
        parent.childHasStarted(this);
      }
    }
    if (callbackForward != null) {
      callbackForward.updateProgress(completed, target);
    }
    this.completed = completed;
    this.target = target;
    controller.updateBackgroundOperation(this);
  }

  /**
   * Starts at 3 so that the first getProgress call wraps it to 0.
   */
  private int percentageOnlyAliveTicker = 3;

  String getProgress() {
    // Cycles 0, 1, 2, 3 on each call to animate 0 to 3 dots for the pending, running and
    // percentage-only text. It advances even when a fixed message is returned.
    percentageOnlyAliveTicker++;
    if (percentageOnlyAliveTicker > 3) {
      percentageOnlyAliveTicker = 0;
    }
    if (state == State.DONE) {
      if (!Strings.isNullOrEmpty(doneMessage)) {
        return doneMessage.replaceAll("\n", " ");
      }
      return "done";
    }
    if (state == State.PENDING) {
      String res =  String.format("%s  %s", "pending", Strings.repeat(".", percentageOnlyAliveTicker));
      return res;
    }

    if (state == State.ERROR) {
        if (!Strings.isNullOrEmpty(errMessage)) {
          return errMessage.replaceAll("\n", " ");
        }
      return "";
    }

    String res;
    if (isIndeterminate()) {
      res = String.format("%s  %s", "running", Strings.repeat(".", percentageOnlyAliveTicker));

    } else {
      int percentage = 0;
      // Without a positive target no percentage can be computed, so three dots are shown.
      if (target <= 0) {
        return Strings.repeat(".", 3);
      }
      // For example, completed 250 and target 1000 give 25, shown as "25% (250 / 1000)". The min
      // caps the value when completed exceeds target.
      percentage = (int) (100 * ((double) completed / (double) target));
      percentage = Math.min(100, percentage);

      if (isShowProgressPercentageOnly()) {
        res = String.format("%d%%  %s", percentage, Strings.repeat(".", percentageOnlyAliveTicker));
      } else {
        res = String.format("%d%% (%d / %d)", percentage, completed, target);
      }
    }

    return res;
  }

  private String twoDigits(long number) {
    if (number < 10) {
      return String.format("0%d", number);
    }
    return String.format("%d", number);
  }

  public String getTimeFormatted() {
    // format as 00:04:05
    // 1. get time difference in seconds
    long duration = (System.currentTimeMillis() - startTime) / 1000;
    // Before the first progress update startTime is -1 and the difference would be meaningless, so
    // zero is used instead.
    duration = startTime == -1 ? 0 : duration;

    // 2. get the three numbers: hour, minutes, seconds
    // duration = 3665
    long hours = duration / 3600;           // hours = 1
    long minutes = (duration % 3600) / 60;  // minutes = 1
    long seconds = duration % 60;           // seconds = 5

    // 3. format the output to a string
    String sseconds = twoDigits(seconds);
    String sminutes = twoDigits(minutes);
    String shours = twoDigits(hours);

    // 4. return the formatted string: 00:04:05
    String progress = "Elapsed";
    if (state == State.DONE) {
      progress = "Total";
    }
    // For example, 245 seconds gives "Elapsed time: 04:05"; the hours field appears only from one
    // hour upward.
    if (hours > 0) {
      return String.format("%s time: %s:%s:%s", progress, shours, sminutes, sseconds);
    } else {
      return String.format("%s time: %s:%s", progress, sminutes, sseconds);
    }
  }

  @Override
  public void updateStatus(String statusMsg, int statusMsgIndex) {
    // An out-of-range index changes no line, but the controller is still asked to redraw and the
    // call is still forwarded.
    if (statusMsgIndex < descriptions.size()) {
      descriptions.get(statusMsgIndex).text = statusMsg;
    }
    controller.updateBackgroundOperation(this);
    if (callbackForward != null) {
      callbackForward.updateStatus(statusMsg, statusMsgIndex);
    }
  }

  @Override
  public boolean isDisposed() {
    if (callbackForward != null) {
      return callbackForward.isDisposed();
    }
    return false;
  }

  @Override
  public void asyncExecOnUiThread(Runnable runnable) {
    if (callbackForward != null) {
      callbackForward.asyncExecOnUiThread(runnable);
    } else {
      this.controller.getTree().getDisplay().asyncExec(runnable);
    }
  }

  /**
   * This method and the callback methods below only forward when a forward callback is attached,
   * and otherwise do nothing.
   */
  @Override
  public void showErrorMessage(String title, String errMsg) {
    if (callbackForward != null) {
      callbackForward.showErrorMessage(title, errMsg);
    }
  }

  @Override
  public void showInfoMessage(String title, String infoMsg) {
    if (callbackForward != null) {
      callbackForward.showInfoMessage(title, infoMsg);
    }
  }

  @Override
  public void removeField(Field field) {
    if (callbackForward != null) {
      callbackForward.removeField(field);
    }
  }

  @Override
  public void fieldChanged(Field field, FieldChangeType type) {
    if (callbackForward != null) {
      callbackForward.fieldChanged(field, type);
    }
  }

  @Override
  public void fieldValueUpdated(Field field) {
    if (callbackForward != null) {
      callbackForward.fieldValueUpdated(field);
    }
  }

  @Override
  public void fieldValueUpdateFailed(Field field, Object oldFieldValue, String errMsg) {
    if (callbackForward != null) {
      callbackForward.fieldValueUpdateFailed(field, oldFieldValue, errMsg);
    }
  }

  @Override
  public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
    if (callbackForward != null) {
      callbackForward.fieldNameUpdateFailed(field, oldName, errMsg);
    }
  }

  @Override
  public void refreshDocument(Document document) {
    if (callbackForward != null) {
      callbackForward.refreshDocument(document);
    }
  }

  @Override
  public void refresh() {
    if (callbackForward != null) {
      callbackForward.refresh();
    }
  }

  @Override
  public void documentRefreshed(Document doc, Document refreshedDoc) {
    if (callbackForward != null) {
      callbackForward.documentRefreshed(doc, refreshedDoc);
    }
  }

  @Override
  public void showResult(QueryResult result, boolean displayDocsCount) {
    if (callbackForward != null) {
      callbackForward.showResult(result, displayDocsCount);
    }
  }

  @Override
  public void docsContainerChanged(Document focus) {
    if (callbackForward != null) {
      callbackForward.docsContainerChanged(focus);
    }
  }

  @Override
  public DocsContainer getContainer() {
    if (callbackForward != null) {
      return callbackForward.getContainer();
    }
    return new DocsContainer("");
  }

  @Override
  public SyncViewContainer getSyncViewContainer() {
    if (callbackForward != null) {
      return callbackForward.getSyncViewContainer();
    }
    return null;
  }

}
