/*
 * Forwards every MapReduceUIResultController call unchanged to the controller given at
 * construction, returning its answer for userPermits. All calls go through getTarget, so a
 * subclass can override single methods and still reach the wrapped controller for the rest. The
 * one-argument notifyError is inherited from the interface default and so reaches the wrapped
 * controller as a fatal error.
 */
package t3.utils.mapreduce;

import java.util.Date;
import java.util.List;

import t3.utils.document.Document;

/** wrap a MapReduceUIResultController and forward all calls to it */
public class MapReduceUIControllerWrapper implements MapReduceUIResultController {

    /**
     * Assigned only in the constructor; every forwarding method dereferences it through getTarget.
     */
    private MapReduceUIResultController wrapped = null;

    /**
     * Package-private, so only classes in this package, including subclasses declared here, can
     * construct a wrapper.
     */
    MapReduceUIControllerWrapper(MapReduceUIResultController wrapped) {
        this.wrapped = wrapped;
    }

    /** return this.wrapped, with its generic MapReduceUIResultController type so we can call methods
     * on it more easily */
    protected MapReduceUIResultController getTarget() {
        return this.wrapped;
    }

    @Override
    public void setRunning(boolean running) {
        getTarget().setRunning(running);
    }

    @Override
    public void refresh() {
        getTarget().refresh();
    }

    @Override
    public void notifyError(String errMsg, boolean isFatal) {
        // The isFatal flag passes through as given; the one-argument default form arrives here
        // with true.
        getTarget().notifyError(errMsg, isFatal);
    }

    @Override
    public void setSuccess(boolean wasSuccessful) {
        getTarget().setSuccess(wasSuccessful);
    }

    @Override
    public void setInlineResults(List<Document> results) {
        getTarget().setInlineResults(results);
    }

    @Override
    public void setInputCount(long count) {
        getTarget().setInputCount(count);
    }

    @Override
    public void setOutputCount(long count) {
        getTarget().setOutputCount(count);
    }

    @Override
    public void setEmitCount(long count) {
        getTarget().setEmitCount(count);
    }

    @Override
    public void setDuration(long millis) {
        getTarget().setDuration(millis);
    }

    @Override
    public void setOutputCollection(String name) {
        getTarget().setOutputCollection(name);
    }

    @Override
    public void setStartDate(Date date) {
        getTarget().setStartDate(date);
    }

    @Override
    public void setFinishDate(Date date) {
        getTarget().setFinishDate(date);
    }

    @Override
    public void setAction(MapReduceOptions.OutAction action) {
        getTarget().setAction(action);
    }

    @Override
    public void setOutputDatabase(String name) {
        getTarget().setOutputDatabase(name);
    }

    @Override
    public void setSharded(boolean sharded) {
        getTarget().setSharded(sharded);
    }

    @Override
    public void setNonAtomic(boolean nonAtomic) {
        getTarget().setNonAtomic(nonAtomic);
    }

    /**
     * Returns the wrapped controller's answer unchanged, so the wrapper adds no confirmation logic
     * of its own.
     */
    @Override
    public boolean userPermits(String question) {
        return getTarget().userPermits(question);
    }

    @Override
    public void closeResultTab() {
        getTarget().closeResultTab();
    }
}
