package t3.utils.connman;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.QueryResult;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;

/**
 * Server specific operations used by the connection manager: connecting, closing, URI conversion
 * and asynchronous metadata and status queries.
 */
public interface DBServerConnector {

    /**
     * Create a new connection based on the given connection info and authentication
     *
     *
     * @param connectionInfo
     * @param progressTracker
     * @param systemDescription object describing new/existing cluster to connect/expand
     * @return the new Connection
     * @throws ConnectionManagerException
     */
    Connection connect(ConnectionInfo connectionInfo, IProgressTracker progressTracker, DBServerDescription systemDescription) throws ConnectionManagerException;

    /**
     * Passes a null system description, so implementations must accept null there.
     */
    default Connection connect(ConnectionInfo connectionInfo, IProgressTracker progressTracker) throws ConnectionManagerException {
        return connect(connectionInfo, progressTracker, null);
    }

    default Connection connect(ConnectionInfo connectionInfo) throws ConnectionManagerException {
        // Passes null for both the tracker and the system description, so implementations must
        // handle a missing progress tracker.
        return connect(connectionInfo, null, null);
    }

    /**
     * Close the underlying connection object and cleanup related resources
     * @param connection
     */
    void close(Object connection);

    /**
     * Retrieve the list of databases from the server and store them in the connection object.
     *
     * @param connection
     * @return true if successful, otherwise false
     * @throws ConnectionManagerException
     */
    boolean refreshDatabaseNames(Connection connection, boolean registerDBNames) throws ConnectionManagerException;

    /**
     * Converts between connection settings and connection URIs.
     */
    ConnectionInfo fromUri(String uri);
    /**
     * With includePassword false the password is left out of the produced URI.
     */
    String toUri(ConnectionInfo connectionInfo, boolean includePassword, boolean quoteReserved);

    List<ConnectionInfo> fromMultipleURIs(String information);

    String toMultipleURIs(Collection<? extends ConnectionInfo> connectionInfos, boolean includePassword, boolean quoteReserved);

    void updateServerStatus(Connection connection) throws ConnectionManagerException;

    /**
     * Results and errors are delivered through the callbacks instead of return values; the
     * returned Void is meant to be null.
     */
    void getCollectionNames(Connection connection, String databaseName, Function<List<String>, Void> callback, Function<String, Void> errorCallback) ;

    void getIndexNames(Connection connection, String databaseName, String collectionName, Function<List<String>, Void> callback, Function<String, Void> errorCallback) ;

    void getDBStats(Connection connection, String databaseName, Function<Document, Void> onResult, Function<String, Void> onError);

    void getCollectionStats(Connection connection, String databaseName, String collectionName, Function<Document, Void> onResult, Function<String, Void> onError);

    void getAllCollectionStats(Connection connection, String databaseName, Function<QueryResult, Void> onResult, Function<String, Void> onError);

    /**
     * Errors go to onError; the boolean reports whether the kill succeeded.
     */
    boolean killOperation(Connection connection, String opid, Document options, Consumer<String> onError);

    void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError);

    void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError);

    /**
     * Provides the servers for live monitoring
     */
    @FunctionalInterface
    public interface LiveServerProvider {
        /**
         * Called to get the current set of servers to monitor.
         */
        public List<DBServerDescription> getServers();
    }

}
