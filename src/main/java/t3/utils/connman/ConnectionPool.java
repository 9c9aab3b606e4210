package t3.utils.connman;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * Counts how often each connection is attached, so one server connection can be shared and is
 * closed only when the last holder detaches.
 */
public class ConnectionPool {
    private class ConnectionCounter {
        int count = 1;
        boolean isForeignOwned = false;
    }

    /**
     * Keys are connection objects, so lookups rely on Connection's equals and hashCode; the
     * connect method matches by ConnectionInfo id instead.
     */
    private Map<Connection,ConnectionCounter> pool = new HashMap<>();
    private final ConnectionManager connectionManager;

    public ConnectionPool(ConnectionManager connectionManager){
        this.connectionManager = connectionManager;
    }

    /**
     * attach a connection to the pool.
     * If the connection doesn't already exist in the pool a new entry is added.
     *
     * @param connection
     * @return the number of current attachments of this connection inside this pool
     */
    public int attach(Connection connection) {
        if (connection == null) {
            return 0;
        }
        ConnectionCounter count = pool.get(connection);
        if(count == null){
            count = new ConnectionCounter();
            pool.put(connection, count);
        }else{
            count.count++;
        }
        return count.count;
    }

    public void registerForeignOwnedConnection(Connection connection){
        if (connection == null) {
            return;
        }
        // Starts at one attachment; a later detach brings it to zero and drops it without closing.
        // Re-registering an existing connection resets its count.
        ConnectionCounter count = new ConnectionCounter();
        count.isForeignOwned = true;
        pool.put(connection,count);
    }


    /**
     * Detach the provided connection from the pool.
     * If the number of attachments of this connection hits 0 the connection is removed from the pool
     * and closed, unless it is foreign owned.
     *
     * @param connection
     * @return The remaining attachments for this connection, 0 if the Connection isn't part of this pool
     */
    public int detach(Connection connection) {
        if (connection == null) {
            return 0;
        }
        ConnectionCounter count = pool.get(connection);
        if(count == null){
            return 0;
        }

        // Detaching an unknown connection returns 0 without closing anything, and extra detaches
        // cannot drive a count below zero because the entry is removed at zero.
        count.count--;
        if(count.count<=0){
            pool.remove(connection);

            // Foreign owned connections belong to someone else, so the pool only forgets them and
            // never closes them.
            if(!count.isForeignOwned) {
                connectionManager.closeConnection(connection);
            }
        }
        return count.count;
    }

    /**
     *  Connect to the specified connection info, either reusing an active connection
     *  from the pool or creating a new one and adding it to the pool.
     *
     * @param connectionInfo
     * @param parentShell
     * @param refreshCallback A callback that is triggered once the connection process is finished, successfully or not.
     *
     */
    public void connect(ConnectionInfo connectionInfo, Shell parentShell, ConnectionManager.RefreshCallback refreshCallback){
        // If nothing is selected, return no connection
        if (connectionInfo == null) {
            refreshCallback.connectionRefreshed(null, null);
            return;
        }

        // Reuse is decided by ConnectionInfo id, so two infos with the same id share one
        // connection.
        for(Connection connection:pool.keySet()){
            if (connection.getConnectionInfo().getId().equals(connectionInfo.getId())) {
                attach(connection);
                // The reused connection is passed as both old and refreshed.
                refreshCallback.connectionRefreshed(connection, connection);
                return;
            }
        }

        // As it isn't existing yet a new connection is made

        connectionManager.reconnect(connectionInfo, parentShell, new ConnectionManager.RefreshCallback() {
            @Override
            public void connectionRefreshed(Connection old, Connection refreshed) {
                // Only connections that got a client are pooled, starting at one attachment; the
                // caller is notified either way.
                if(refreshed.getClient()!=null) {
                    pool.put(refreshed, new ConnectionCounter());
                }
                refreshCallback.connectionRefreshed(old,refreshed);
            }
        });
    }

    /**
     * Shuts down the pool and closes all Connections that are still attached to it and not foreign owned.
     */
    public void shutdown() {
        // Iterating keySet while only reading is fine here; clearing happens after the loop to
        // avoid modifying the map during iteration.
        for(Connection connection: pool.keySet()) {
            ConnectionCounter counter = pool.get(connection);
            if (counter == null || counter.isForeignOwned) {
                continue;
            }
            connectionManager.closeConnection(connection);
        }
        pool.clear();
    }
}
