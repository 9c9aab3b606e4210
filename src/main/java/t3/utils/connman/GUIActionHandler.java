package t3.utils.connman;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import org.eclipse.swt.widgets.Shell;

/**
 * Callback class for the actions that can be performed in the connection manager GUI.
 */
abstract class GUIActionHandler {

    /**
     * return the connection info for the given table row index.
     * @param selectionIndex
     * @return
     */
    abstract ConnectionInfo getConnectionInfo(int selectionIndex);

    /**
     * Attempts to connect to the ConnectionInfo (target).
     * @param target
     * @param mode a ConnectionMode specifying how to proceed in connections or connection verification
     * @return the generated connection
     * @deprecated Use {@link GUIActionHandler#connect(ConnectionInfo, ConnectionMode, IProgressTracker)} instead
     */
    @Deprecated
    abstract Future<Connection> connect(ConnectionInfo target, ConnectionMode mode);

    /**
     * Attempts to connect to the ConnectionInfo (target).
     * @param target
     * @param mode a ConnectionMode specifying how to proceed in connections or connection verification
     * @return the generated connection
     */
    abstract Future<Connection> connect(ConnectionInfo target, ConnectionMode mode, IProgressTracker progressTracker);


    /**
     * method to disconnect a connection and clean up.
     */
    abstract void closeConnection(Connection conn);

    /**
     * Start replica set discovery for a connection
     *
     * @param progressTracker tracks the discovery progress
     */
    abstract Future<Connection> beginDiscoverReplicaSet(ConnectionInfo connectionInfo, IProgressTracker progressTracker);

    /**
     * URI conversion and parsing, mirroring DBServerConnector, for copy and paste of connections
     * in the GUI.
     */
    abstract String toUri(ConnectionInfo connectionInfo, boolean includePassword, boolean quoteReserved);
    abstract String toMultipleUris(Collection<? extends ConnectionInfo> connectionInfo, boolean includePassword, boolean quoteReserved);
    abstract ConnectionInfo fromUri(String uri);
    abstract List<ConnectionInfo> fromMultiUri(String uris);


    /**
     * Connections that other tools offer for import.
     */
    abstract List<ConnectionInfo> getConnectionsFromExternalSources();

    abstract void createNewConnection();

    /**
     * Connects to a recently used connection by id and returns the resulting connection.
     */
    public abstract Connection showConnectingToRecent(UUID id, Shell parentShell);

    abstract void editConnection(UUID id);

    abstract void removeConnection(UUID id);

    abstract void cloneConnection(UUID id);

    /**
     * Moves a connection earlier or later in the list relative to the connection with the
     * underlying id.
     */
    abstract void shuffle(ConnectionInfo connectionInfo, UUID underlying, boolean earlier);

    /**
     * Cancels the connect in progress; isConnecting reports whether one is running.
     */
    abstract void cancelConnect();

    abstract boolean isConnecting();

    abstract int getNumberConnectionInfos();

    abstract void addConnections(List<ConnectionInfo> importInfos);

    /**
     * How a connect request is handled, from a normal connect to only verifying settings.
     */
    enum ConnectionMode {
        CONNECT, TEST_CONNECTION, QUICK_CONNECT, DIRECT_CONNECT, TEMP_CONNECTION
    }

}
