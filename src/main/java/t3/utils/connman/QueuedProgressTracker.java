/*
 * Tracks named operations as mutable ProgressUpdate objects and pushes one onto a blocking queue
 * on each start and on each update, so a reader of getQueue() sees every event in order. Updates
 * are looked up by operation name in a synchronized map, which requires start(operation) to run
 * before any update for that name. lastUpdate only moves on start, so getLastOperation reports the
 * most recently started operation.
 */
package t3.utils.connman;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueuedProgressTracker implements IProgressTracker {

  /**
   * Unbounded queue that holds the same ProgressUpdate instance more than once, so a consumer
   * holding an earlier entry sees fields set by later updates.
   */
  private final BlockingQueue<ProgressUpdate> progressUpdateQueue = new LinkedBlockingQueue();

  BlockingQueue<ProgressUpdate> getQueue() {
    return progressUpdateQueue;
  }

  private Map<String, ProgressUpdate> progressUpdates = Collections.synchronizedMap(new HashMap());
  private ProgressUpdate lastUpdate = null;

  public class ProgressUpdate {

    public final String operation;
    public Boolean isSuccessful = null;
    public Throwable error = null;
    public boolean finishAfterThis = false;

    private ProgressUpdate(final String operation) {
      this.operation = operation;
    }

    ProgressUpdate withSuccess(final Boolean success) {
      isSuccessful = success;
      return this;
    }

    ProgressUpdate withError(final Throwable t) {
      error = t;
      return this;
    }

    ProgressUpdate withFinishAfter(boolean finishAfter) {
      finishAfterThis = finishAfter;
      return this;
    }

    @Override
    public String toString() {
      return "ProgressUpdate: " + (error == null ? operation : operation + " " + error.getMessage());
    }

  }

  @Override
  public void start(final String operation) {
    final ProgressUpdate update = new ProgressUpdate(operation);
    // A second start with the same name replaces the map entry, so later updates go to the newest
    // object.
    progressUpdates.put(operation, update);
    progressUpdateQueue.add(update);
    lastUpdate = update;
  }

  @Override
  public void update(final String operation, final boolean success, final Throwable error) {
    if (operation == null) {
      return;
    }

    // Requires a prior start(operation), because the chained calls below run on whatever this
    // lookup returns.
    final ProgressUpdate update = progressUpdates.get(operation);
    update
            .withSuccess(success)
            .withError(error);

    progressUpdateQueue.add(update);
  }

  @Override
  public void done() {
    // Nothing to do.
  }

  @Override
  public String getLastOperation() {
    if (lastUpdate != null) {
      return lastUpdate.operation;
    }
    return null;
  }

}
