/*
 * Declares the callbacks through which a map-reduce job reports its running state, counts, timing,
 * output target and inline result documents for display, and asks yes/no questions through
 * userPermits.
 */
package t3.utils.mapreduce;

import java.util.Date;
import java.util.List;

import t3.utils.document.Document;

/**
 * Receives the state and results of a map-reduce job for display
 */
public interface MapReduceUIResultController {

    public void setRunning(boolean running);

    public void refresh();

    public void setSuccess(boolean successful);

    /**
     * Errors reported without a flag are treated as fatal by delegating with isFatal set to true.
     */
    default void notifyError(String errMsg) {
        notifyError(errMsg, true);
    }

    public void notifyError(String errMsg, boolean isFatal);

    public void setInlineResults(List<Document> results);

    public void setInputCount(long count);

    public void setOutputCount(long count);

    public void setEmitCount(long count);

    public void setDuration(long millis);

    public void setOutputCollection(String name);

    public void setOutputDatabase(String name);

    public void setAction(MapReduceOptions.OutAction action);

    public void setSharded(boolean sharded);

    public void setNonAtomic(boolean nonAtomic);

    public void setStartDate(Date date);

    public void setFinishDate(Date date);

    /**
     * Returns whether the user allowed the action described by question.
     */
    public boolean userPermits(String question);

    public void closeResultTab();
}
