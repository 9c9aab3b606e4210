package t3.utils.mapreduce;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import t3.utils.connman.Connection;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Contract for running and configuring map-reduce jobs; the async methods report progress and
 * results through a MapReduceUIResultController rather than returning them.
 */
public interface MapReduceController {

    /** start the async map reduce job, output results to resultsController */
    void asyncMapReduceJob(Connection conn, String db, String collection, String m, String r,
            Map<String, Object> properties, MapReduceUIResultController resultsController);

    /** start the async map thread, output results to resultsController */
    void asyncMapPreviewJob(Connection conn, String db, String collection,
            String m, Map<String, Object> opts, MapReduceUIResultController resultsController, boolean force);

    /** test if the collection is sharded (start the async job, then run callback or onError) */
    void asyncIsSharded(Connection conn, String db, String coll, Consumer<Boolean> callback, Consumer<String> onError);

    /** return helpful message if the specified map function has problems, or null if valid */
    String validateMapFunction(String mapFunctionText);

    /** return helpful message if the specified reduce function has problems, or null if valid */
    String validateReduceFunction(String reduceFuncText);

    /** return helpful message if the specified text for the "finalize" parameter may have problems, or null if valid */
    String validateFinalizeFunction(String finalizeText);

    /** return helpful message if the specified json string may have problems, or null if valid */
    String validateJsonString(String text);

    /** build the list of shell method calls for the specified db and collection */
    List<ShellMethodCall> makeShellMethodCallList(String db, String collection, int listener) throws Exception;

    /** return the shell command to run a map-reduce job with the given properties */
    String generateShellCommand(Map<String, Object> properties, Map<String, Object> configParams);

    /** given a shell command, return a map of its properties so we can initialize the UI based on it */
    Map<String, Object> loadFromShellCommand(String shellCommand);
}
