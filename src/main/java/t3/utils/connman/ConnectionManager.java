/*
 * Holds the saved connection list, whose order is the order both on screen and on disk, and
 * carries out the window's actions on it. Each change to the list goes through save, which
 * rewrites the whole file, and then refreshes the window if show has one open. Connects run as
 * tasks on a thread pool and give a Future whose value is the connection, or null on failure. The
 * latest Future is kept so that it can be cancelled or polled.
 */
package t3.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.Daemon3TThread;
import t3.utils.SettingsReaderWriter;

/**
 * Keeps the saved connections (one file under the tool's settings directory, each connection as
 * its own XML with encrypted passwords), runs the connection manager window and connects through
 * the host's DBServerConnector.
 */
public class ConnectionManager extends GUIActionHandler {

    /** AES key for the passwords kept in the saved connections. */
    public static byte[] encryptionKey = "t3.utils.connman".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

    /**
     * Resolved by App.getPathToolSettings; the file maps each connection's id to that connection's
     * XML.
     */
    private static final String CONNECTIONS_FILE = "connections.settings"; //$NON-NLS-1$

    /**
     * Told when a reconnect has finished; refreshed is a disconnected connection without a client
     * when the connect failed.
     */
    public interface RefreshCallback {
        /**
         * reconnect passes null as old.
         */
        void connectionRefreshed(Connection old, Connection refreshed);
    }

    /**
     * Every connect and URI conversion is delegated to this connector.
     */
    private final DBServerConnector connector;
    private final ArrayList<ConnectionInfo> connectionInfos = new ArrayList<>();
    /**
     * A cached pool adds threads as needed, so reconnect's waiting task and the connect it waits
     * on each get a thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(Daemon3TThread.getFactory("ConnectionManager")); //$NON-NLS-1$
    /**
     * Volatile so that cancelConnect and isConnecting, read from another thread, see the future
     * stored by the latest connect.
     */
    private volatile Future<Connection> connectFuture;
    /**
     * Non-null only while show runs; list changes made with no window open are just saved.
     */
    private ConnectionManagerWindow window;

    public ConnectionManager(DBServerConnector connector) {
        this.connector = connector;
        // The only load; a missing or unreadable file leaves the list empty.
        load();
    }

    /**
     * Opens the connection manager window and gives the connection made from it, or null when it
     * was closed without connecting.
     */
    public Connection show(Shell parentShell) {
        // Kept so that the action methods can refresh the window and use its shell as dialog
        // parent. It is cleared in finally so that they stop touching it once it closes, even if
        // open throws.
        window = new ConnectionManagerWindow(parentShell, this);
        window.setConnectionInfoList(connectionInfos);
        try {
            return window.open() == Window.OK ? window.getConnection() : null;
        } finally {
            window = null;
        }
    }

    @Override
    public void closeConnection(Connection conn) {
        if (conn != null) {
            conn.close();
        }
    }

    /** Connects anew in the background and tells the callback on the UI thread. */
    public void reconnect(ConnectionInfo connectionInfo, Shell parentShell, RefreshCallback callback) {
        final ProgressTrackerDialog tracker = new ProgressTrackerDialog(parentShell);
        tracker.setInfoMessageConnectingTo(connectionInfo);
        final Future<Connection> future = connect(connectionInfo, ConnectionMode.CONNECT, tracker);
        // The wait runs on the pool so that reconnect returns at once. connect reports failure as
        // a null value, not as an exception.
        executor.submit(() -> {
            Connection refreshed = null;
            try {
                refreshed = future.get();
            } catch (InterruptedException | ExecutionException e) {
                Logger.error(e);
            }
            if (refreshed == null) {
                // A failed reconnect still yields a Connection, built without a client and marked
                // disconnected, so the callback gets a value to show.
                refreshed = new Connection(connectionInfo, null, connector);
                refreshed.isConnected = false;
            }
            final Connection result = refreshed;
            // Posted to the UI thread, since the callback may touch widgets.
            parentShell.getDisplay().asyncExec(() -> callback.connectionRefreshed(null, result));
        });
    }

    @Override
    ConnectionInfo getConnectionInfo(int selectionIndex) {
        // The index follows the list's saved order; an index out of range throws.
        return connectionInfos.get(selectionIndex);
    }

    @Override
    @Deprecated
    Future<Connection> connect(ConnectionInfo target, ConnectionMode mode) {
        // Uses a queued tracker when the caller gives none.
        return connect(target, mode, new QueuedProgressTracker());
    }

    /** A test connection is closed again once made; every other mode keeps it. */
    @Override
    Future<Connection> connect(ConnectionInfo target, ConnectionMode mode, IProgressTracker progressTracker) {
        final Future<Connection> future = executor.submit(() -> {
            progressTracker.start("Connecting to " + target.getName()); //$NON-NLS-1$
            try {
                // start, then succeedLast or failLast, then done in finally bracket each attempt,
                // so the tracker learns the end even when connect throws.
                Connection connection = connector.connect(target, progressTracker);
                progressTracker.succeedLast();
                if (mode == ConnectionMode.TEST_CONNECTION) {
                    // A test connection is closed but still returned, which tells the caller it
                    // worked.
                    closeConnection(connection);
                }
                return connection;
            } catch (Exception e) {
                Logger.error(e, "Unable to connect to {0}", target.getName()); //$NON-NLS-1$
                progressTracker.failLast(e);
                // A dialog tracker stays open after a failure so the error can be read.
                if (progressTracker instanceof ProgressTrackerDialog) {
                    ((ProgressTrackerDialog) progressTracker).setCloseOnDone(false);
                }
                return null;
            } finally {
                progressTracker.done();
            }
        });
        // Set after submit, so during that short window a cancel still targets the previous
        // attempt.
        connectFuture = future;
        return future;
    }

    @Override
    Future<Connection> beginDiscoverReplicaSet(ConnectionInfo connectionInfo, IProgressTracker progressTracker) {
        // Discovery here is only a test connect.
        return connect(connectionInfo, ConnectionMode.TEST_CONNECTION, progressTracker);
    }

    @Override
    String toUri(ConnectionInfo connectionInfo, boolean includePassword, boolean quoteReserved) {
        return connector.toUri(connectionInfo, includePassword, quoteReserved);
    }

    @Override
    String toMultipleUris(Collection<? extends ConnectionInfo> connectionInfo, boolean includePassword, boolean quoteReserved) {
        return connector.toMultipleURIs(connectionInfo, includePassword, quoteReserved);
    }

    @Override
    ConnectionInfo fromUri(String uri) {
        return connector.fromUri(uri);
    }

    @Override
    List<ConnectionInfo> fromMultiUri(String uris) {
        return connector.fromMultipleURIs(uris);
    }

    @Override
    List<ConnectionInfo> getConnectionsFromExternalSources() {
        List<ConnectionInfo> result = new ArrayList<>();
        // Sources are read in this fixed order, and each info is tagged with its source.
        for (IExternalImportSource source : new IExternalImportSource[] { RoboMongoImportSource.getInstance(),
                MongoBoosterImportSource.getInstance(), MongoVueImportSource.getInstance() }) {
            for (ConnectionInfo info : source.getConnections()) {
                info.setImportSource(source);
                result.add(info);
            }
        }
        return result;
    }

    @Override
    void createNewConnection() {
        // getShell gives null when no window is open, and the dialog then has no parent.
        NewServerDialog dialog = new NewServerDialog(getShell());
        if (dialog.open() != Window.OK) {
            return;
        }
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescription(dialog.getValue());
        // The default name is host:port, e.g. localhost:27017.
        info.setName(info.getServer() + ":" + info.getPort()); //$NON-NLS-1$
        connectionInfos.add(info);
        saveAndShow(info);
    }

    @Override
    public Connection showConnectingToRecent(UUID id, Shell parentShell) {
        // An unknown id gives null without connecting.
        ConnectionInfo info = find(id);
        if (info == null) {
            return null;
        }
        ProgressTrackerDialog tracker = new ProgressTrackerDialog(parentShell);
        tracker.setInfoMessageConnectingTo(info);
        Future<Connection> future = connect(info, ConnectionMode.CONNECT, tracker);
        Display display = parentShell.getDisplay();
        // Runs the event loop itself while waiting, so the UI and the tracker dialog keep
        // painting. The 50 ms timer wakes sleep, because the future finishing posts no event, so
        // isDone is checked again about that often.
        while (!future.isDone()) {
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.error(e);
            return null;
        }
    }

    @Override
    void editConnection(UUID id) {
        ConnectionInfo info = find(id);
        if (info == null) {
            return;
        }
        NewServerDialog dialog = new NewServerDialog(getShell());
        // Only the first server description is offered for editing, and the dialog's value
        // replaces the whole description.
        dialog.setInitialValue(info.getServerDescriptionList().get(0));
        if (dialog.open() == Window.OK) {
            info.setServerDescription(dialog.getValue());
            saveAndShow(info);
        }
    }

    @Override
    void removeConnection(UUID id) {
        // An unknown id removes nothing, but the file is still rewritten.
        connectionInfos.remove(find(id));
        save();
        if (window != null) {
            window.setConnectionInfoList(connectionInfos);
        }
    }

    @Override
    void cloneConnection(UUID id) {
        ConnectionInfo original = find(id);
        if (original == null) {
            return;
        }
        ConnectionInfo clone = new ConnectionInfo(original);
        // A fresh id keeps find and the id-keyed file from mixing up the clone and the original;
        // the clone is placed right after the original.
        clone.setId(UUID.randomUUID());
        clone.setName(original.getName() + " (clone)"); //$NON-NLS-1$
        connectionInfos.add(connectionInfos.indexOf(original) + 1, clone);
        saveAndShow(clone);
    }

    /** Moves the connection with the id moved before connectionInfo, or after it when placeAfter. */
    @Override
    void shuffle(ConnectionInfo connectionInfo, UUID moved, boolean placeAfter) {
        ConnectionInfo movedInfo = find(moved);
        // Moving an entry onto itself would remove the target before its index is looked up, so
        // that case is skipped, as are unknown entries.
        if (movedInfo == null || movedInfo == connectionInfo || !connectionInfos.contains(connectionInfo)) {
            return;
        }
        // Removing first shifts the indexes, so the target's index is taken afterwards. For
        // [A,B,C,D], moving D before B leaves [A,B,C] with B at index 1, giving [A,D,B,C]; with
        // placeAfter the index is 2, giving [A,B,D,C].
        connectionInfos.remove(movedInfo);
        connectionInfos.add(connectionInfos.indexOf(connectionInfo) + (placeAfter ? 1 : 0), movedInfo);
        saveAndShow(movedInfo);
    }

    @Override
    void cancelConnect() {
        Future<Connection> future = connectFuture;
        if (future != null) {
            // Interrupts only the latest connect; earlier ones keep running.
            future.cancel(true);
        }
    }

    @Override
    boolean isConnecting() {
        Future<Connection> future = connectFuture;
        // False before any connect has started.
        return future != null && !future.isDone();
    }

    @Override
    int getNumberConnectionInfos() {
        return connectionInfos.size();
    }

    @Override
    void addConnections(List<ConnectionInfo> importInfos) {
        // Imports are appended at the end and then selected in the window.
        connectionInfos.addAll(importInfos);
        save();
        if (window != null) {
            window.setConnectionInfoList(connectionInfos);
            window.setSelectedConnections(importInfos);
            window.setFocusToTableAndLayout();
        }
    }

    private ConnectionInfo find(UUID id) {
        // A linear scan for the first equal id, or null when none matches.
        return connectionInfos.stream().filter(info -> info.getId().equals(id)).findFirst().orElse(null);
    }

    private Shell getShell() {
        return window == null ? null : window.getShell();
    }

    private void saveAndShow(ConnectionInfo selected) {
        save();
        if (window != null) {
            window.setConnectionInfoList(connectionInfos, selected);
            window.setFocusToTableAndLayout();
        }
    }

    private Path getConnectionsFile() {
        return App.getPathToolSettings(CONNECTIONS_FILE);
    }

    private void load() {
        Map<String, Object> saved = SettingsReaderWriter.read(getConnectionsFile(), null);
        if (saved == null) {
            return;
        }
        // Values come back in saved order because save writes a LinkedHashMap. A value that fails
        // to cast or parse is logged and skipped, so one bad entry doesn't lose the rest.
        for (Object xml : saved.values()) {
            try {
                connectionInfos.add(ConnectionInfo.fromXMLString((String) xml));
            } catch (RuntimeException e) {
                Logger.error(e, "Skipping a saved connection that can't be read."); //$NON-NLS-1$
            }
        }
    }

    private boolean save() {
        Map<String, Object> toSave = new LinkedHashMap<>();
        for (ConnectionInfo info : connectionInfos) {
            // Keyed by id so that each connection has one entry, with list order kept for load;
            // the result is false when the write fails.
            toSave.put(info.getId().toString(), info.toXMLString());
        }
        return SettingsReaderWriter.write(getConnectionsFile(), toSave);
    }
}
