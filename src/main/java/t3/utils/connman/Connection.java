package t3.utils.connman;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.RequestIdManager;
import t3.utils.TwoKeyHashMap;
import t3.utils.connman.DBServerConnector.LiveServerProvider;
import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.ServerDescription.DBShardedServerDescription;
import t3.utils.document.Document;
import t3.utils.ssh.Session;
import t3.utils.userrolemanagement.containers.User;

/**
 * Connection represents a local connection to a mongodb server/replica set/sharded cluster, etc. It stores information
 * about the connection and DBServerConnector implementation.
 *
 * It caches collection names and other DB specific information associated with a single connection. 
 * <i>
 * One important side effect is that having two Connections to the same database keeps two separate caches: after one
 * of the connections makes a change, the cached data in the other Connection won't be invalidated instantly.
 * </i>
 *
 */
public class Connection {

    protected ConnectionInfo connectionInfo;
    protected Object client;
    protected DBServerConnector connector;

    /** List of all databases names; initialized when this Connection object is deemed established */
    protected List<String> databaseNames = null;

    protected Map<String/*databaseName*/, Map<String/*collectionName*/, List<String/*index name*/>>> collectionsMap = new LinkedHashMap<>();
    protected RequestIdManager collectionsRefreshId = new RequestIdManager();
    
    protected Map<String/*databaseName*/, Document /*stats doc*/> dbStatsMap = new HashMap<>();
    protected RequestIdManager dbStatsRefreshId = new RequestIdManager();
    
    protected TwoKeyHashMap<String/*databaseName*/, String/*collectionName*/, Document /*stats doc*/> collectionStatsMap = new TwoKeyHashMap<>();
    protected RequestIdManager collectionStatsRefreshId = new RequestIdManager();
    
    /**
     * Document placed to mark that an operation that is in progress which will return 
     * results that will fill dbStatsMap. While a doc that is not none of these (placeHolderDoc,
     * permanentErrorDoc) indicates that we have successfully read the db stats.
     */
    protected Document placeHolderDoc = new Document();
    
    /** Document placed to indicate that reading the stats failed */
     protected Document permanentErrorDoc = new Document();
    
    protected boolean isClosing = false;
    
    /** True once constructed; cleared when the connection is closed */
    protected boolean isConnected;
    
    protected String serverVersion = ""; // empty string is an unknown version and is empty until known
    
    protected User currentUser = null;
    
    /** List of servers; for standalone it has one element, for sharded/replica it has one element for each shard/member */
    protected List<? extends DBServerDescription> serverDescriptionList = Collections.emptyList();
    
    private Runnable serverListHasChangedListener = null;

    /** Number of live Connection copies (clone/copyFrom) sharing the same session and connector */
    private AtomicInteger shareCount = new AtomicInteger(1);

    // -------------------------------------------------------------------------
    // Static methods for maintaining server description list
    private static final WeakHashMap<Connection, LiveServerProvider> PROVIDERS = new WeakHashMap<>();
    /**
     * A single daemon thread, started when the class loads, serves every Connection that has a
     * registered provider.
     */
    private static final Thread UPDATER = new Daemon3TThread(Connection::updateServers, "Connection:Server.Updater");

    static {
        Logger.debug("Connection class loaded, starting updater daemon");
        UPDATER.start();
    }

    /**
     * Polls the providers every 5000 ms. After a change is seen, or after updateServersNow(), the
     * period drops to 100 ms and doubles after each sleep until it reaches the cap again: 100,
     * 200, 400, 800, 1600, 3200, then 5000 (6400 is capped).
     */
    private static void updateServers() {
        int ACTUAL_UPDATE_TIME = UPDATE_MAXIMUM_PERIOD_MILLI;
        while (true) {
            try {
                // Thread.interrupted() clears the flag. If an interrupt arrived while the thread
                // was working rather than sleeping, this pass skips the sleep and updates at once.
                if (!Thread.interrupted()) {
                    Thread.sleep(ACTUAL_UPDATE_TIME);
                    // The period is widened after the sleep, so the sleep that just ended used the
                    // shorter value.
                    if (ACTUAL_UPDATE_TIME < UPDATE_MAXIMUM_PERIOD_MILLI) {
                        ACTUAL_UPDATE_TIME = Math.min(UPDATE_MAXIMUM_PERIOD_MILLI, (int) (ACTUAL_UPDATE_TIME * UPDATE_FACTOR));
                    }
                }

                // Providers are called on a snapshot, so PROVIDERS is not locked while slow server
                // queries run. The copy is also a WeakHashMap, so it holds its keys only weakly.
                Map<Connection, LiveServerProvider> copy;
                synchronized (PROVIDERS) {
                    if (PROVIDERS.isEmpty()) {
                        continue; // go to sleep
                    }
                    copy = new WeakHashMap<>(PROVIDERS);
                }

                for (Map.Entry<Connection, LiveServerProvider> entry : copy.entrySet()) {
                    Connection connection = entry.getKey();
                    LiveServerProvider provider = entry.getValue();
                    // Closed connections keep their provider entry but are skipped until they are
                    // removed or collected.
                    if (!connection.isConnected()) {
                        continue;
                    }
                    try {
                        // This locks the same monitor as getServerDescriptionList and
                        // setServerDescriptionList. Any list-changed listener therefore runs while
                        // this thread holds the connection's monitor.
                        synchronized (connection) {
                            // Lists are compared by the set of their toString() forms, so neither
                            // order nor duplicates count as a change.
                            HashSet<String> lastIteration = new HashSet<>(connection.getServerDescriptionList()
                                    .stream()
                                    .map(DBServerDescription::toString)
                                    .collect(Collectors.toList()));
                            List<DBServerDescription> newServerDescriptions = provider.getServers();
                            HashSet<String> currentIteration = new HashSet<>(newServerDescriptions
                                    .stream()
                                    .map(DBServerDescription::toString)
                                    .collect(Collectors.toList()));
                            connection.setServerDescriptionList(newServerDescriptions);
                            // poll faster for a while after a change was seen
                            if (!lastIteration.equals(currentIteration)) {
                                Logger.debug("Server description changes detected");
                                ACTUAL_UPDATE_TIME = UPDATE_MINIMUM_PERIOD_MILLI;
                            }
                        }
                    } catch (Throwable t) {
                        Logger.warn(t, "Error updating server description list for {0}", connection);
                    }
                }
            } catch (InterruptedException ex) {
                Logger.debug("Requested Server description update");
                ACTUAL_UPDATE_TIME = UPDATE_MINIMUM_PERIOD_MILLI;
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }

    /**
     * Asks the updater to poll immediately. It does not wait for the poll to finish.
     */
    public static void updateServersNow() {
        try {
            UPDATER.interrupt();
        } catch (SecurityException ex) {
            Logger.warn(ex, "Interrupt failed");
        } catch (Throwable t) {
            Logger.error(t, "Unexpected");
        }
    }

    public final static int UPDATE_MAXIMUM_PERIOD_MILLI = 5*1000;
    public final static int UPDATE_MINIMUM_PERIOD_MILLI = 100;
    private final static double UPDATE_FACTOR = 2.0d;

    
    
    /**
     * Connection is a lightweight container for one server\replica set\sharded cluster and has a reference to a DBServerConnector instance
     * @param connectionInfo Object to pass in information from user for connecting to a database
     * @param client Some database object that provides access to the server
     * @param connector The connector used to talk to the server
     */
    public Connection(ConnectionInfo connectionInfo, Object client, DBServerConnector connector) {
        // A null ConnectionInfo is replaced by a default one, so connectionInfo is never null
        // after construction.
        if (connectionInfo == null) {
            Logger.warn("new Connection() with null ConnectionInfo - using one with default constructor");
            connectionInfo = new ConnectionInfo();
        }
        this.connectionInfo = connectionInfo;
        this.client = client;
        this.connector = connector;
        this.isConnected = true;
        // The connection starts from a private copy of the configured server list. Later updates
        // from the provider replace this copy, not the ConnectionInfo list.
        this.serverDescriptionList = new ArrayList<>(connectionInfo.getServerDescriptionList());
    }
    
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The clone gets new, empty stats maps and request-id managers. Only collectionsMap and
        // the database-name list are shared with the original.
        Connection clone = new Connection(this.connectionInfo, this.client, this.connector);
        clone.isConnected = this.isConnected;
        clone.databaseNames = this.databaseNames;
        clone.currentUser = this.currentUser;
        clone.serverVersion = this.serverVersion;
        
        // maps are shared, but if we need to add some synchronization later, we just need to synchronize on the specific
        // instance.
        clone.collectionsMap = this.collectionsMap;
        clone.shareCount = this.shareCount;
        this.shareCount.incrementAndGet();

        // the clone gets its own copy of the server list
        clone.serverDescriptionList = new ArrayList<>(this.getServerDescriptionList());

        return clone;
    }
    
    
    /**
     * As in clone(), collectionsMap and databaseNames are shared with the source, while the server
     * list is copied. The stats caches and currentUser stay as they were.
     */
    public void copyFrom(Connection from) {
        this.connectionInfo = from.connectionInfo;
        this.client = from.client;
        this.connector = from.connector;
        from.shareCount.incrementAndGet();
        this.shareCount.decrementAndGet();
        this.shareCount = from.shareCount;
        this.databaseNames = from.databaseNames;
        this.collectionsMap = from.collectionsMap;
        this.isConnected = from.isConnected;
        this.serverVersion = from.serverVersion;
        this.serverDescriptionList = new ArrayList<>(from.serverDescriptionList);
    }

    
    
    /**
     * Builds text like "name [disconnected] host:port". With several servers it shows "[sharded
     * cluster]" or "[replica set]" instead of a host.
     */
    public String getShortString() {
        StringBuilder shortString = new StringBuilder(this.connectionInfo.getName());
        shortString.append(" ");
        
        if (!this.isConnected())
            shortString.append("[disconnected] ");
        
        // This uses the configured server list from ConnectionInfo, not the live list kept by the
        // updater.
        List<DBServerDescription> servers = this.getConnectionInfo().getServerDescriptionList();
        switch(servers.size()) {
            case 0: shortString.append("(unknown) "); break;
            case 1: shortString.append(servers.get(0).toString()).append(" "); break;
            default:
                if( this.isSharded() ) {
                    shortString.append( "[sharded cluster] " );
                }
                else {
                    shortString.append( "[replica set] " );
                }
                break;
        }
        return shortString.toString().trim();
    }
    
    
    /**
     * Returns the ConnectionInfo instance that has all the information used to make this connection.
     * @return ConnectionInfo instance
     */
    public ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }
    
    
    /**
     * Database client object
     *
     * @return the client object given at construction
     */
    public Object getClient() {
        return this.client;
    }

    
    /**
     * Set databaseNames, a list of all top-level database names. After calling this method, persisted collections data
     * is cleared.
     * @param databaseNames Names of databases
     */
    public void setDatabaseNames(List<String> databaseNames) {
        // A new database list makes every per-database cache stale. Collections, database stats
        // and collection stats are all dropped.
        this.databaseNames = databaseNames;
         synchronized (this.collectionsMap) {
            collectionsMap.clear();
        }
         synchronized (this.dbStatsMap) {
             this.dbStatsMap.clear();
         }
         synchronized (this.collectionStatsMap) {
             this.collectionStatsMap.clear();
         }
    }
    

    /**
     * Database names list is a Connection object property set after connection is established
     *
     * @return the database names, or null if not yet set
     */
    public List<String> getDatabaseNames() {
        return this.databaseNames;
    }

    /**
     * Requires setDatabaseNames to have been called with a modifiable list first.
     */
    public void addDatabase(String databaseName) {
        databaseNames.add(databaseName);
    }

    public void removeDatabase(String databaseName) {
        databaseNames.remove(databaseName);
    }

    /**
     * Get the collection names contained by the db database
     *
     * @param databaseName The database to obtain collection names for
     * @param includeSystemCollections whether names starting with "system." are included
     * @return If the collection names are not yet loaded, null; otherwise, the list of names
     */
    public List<String> getCollectionNames(String databaseName, boolean includeSystemCollections) {
        // Returns a new list each time, in the order the server reported the collections, so
        // callers may modify it.
        synchronized (this.collectionsMap) {
            Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
            if (allCollections != null) {
                List<String> collections = new ArrayList<>();
                for (String collName : allCollections.keySet()) {
                    if (!includeSystemCollections && collName.startsWith("system.")) {
                        continue;
                    }
                    collections.add(collName);
                }
                return collections;
            }
            return null;
        }
    }
    
    
    /**
     * Returns the cached names if present. Otherwise it starts a load and returns null, and the
     * callback fires once the load finishes.
     */
    public List<String> getCollectionNames(String databaseName, boolean includeSystemCollections, Function<String, Void> asyncCompletedCallback) {
        List<String> collNames = getCollectionNames(databaseName, includeSystemCollections);
        if( collNames == null ) {
            refreshCollectionNames(databaseName, asyncCompletedCallback);
        }
        return collNames;
    }

    
    /**
     * Reloads the collection names of a database.
     * May be called multiple times; only the most recent request updates the cache and invokes the callback.
     */
    public void refreshCollectionNames(String databaseName, Function<String, Void> asyncCompletedCallback) {
        // The request id is taken first, so a reply to an older call for the same database is
        // recognised and dropped.
        int refreshId;
        synchronized (this.collectionsMap) {
            refreshId = collectionsRefreshId.getNewRequestId(databaseName);
        }
        
        // Clearing the stats here, then calling fetchDBStats, puts a placeholder in the map and
        // starts exactly one new stats read.
        synchronized (this.dbStatsMap) {
            dbStatsMap.remove(databaseName);
        }
        synchronized (this.collectionStatsMap) {
            // remove any information we have about the children of this db
            collectionStatsMap.remove(databaseName);
        }
        // The db stats were just cleared, so fetch them again.
        this.fetchDBStats(databaseName);
        
        this.connector.getCollectionNames(this, databaseName, 
                (List<String> collectionNames) -> {
                    boolean invokeCallback = false;
                    synchronized (this.collectionsMap) {
                        // Only the most recent request writes the cache and invokes the callback.
                        // Superseded replies are logged and ignored.
                        if (collectionsRefreshId.isMostRecent(databaseName, refreshId)) {
                            Map<String, List<String>> allCollections = new LinkedHashMap<>();
                            for (String collName : collectionNames) {
                                // A null value marks a collection whose index names have not been
                                // loaded yet.
                                allCollections.put(collName, null);
                            }
                            this.collectionsMap.put(databaseName, allCollections);
                            invokeCallback = true;
                        } else {
                            Logger.debug(databaseName + " " + refreshId + ": collection names have been superseded");
                        }
                    }
                    if (invokeCallback && asyncCompletedCallback != null) {
                        asyncCompletedCallback.apply(null);
                    }
                    Logger.debug(refreshId + ": Finished reading collection names for " + databaseName + "  callback=" + asyncCompletedCallback);
                    return null;
                },
                (errMsg) -> {
                    boolean invokeCallback = false;
                    synchronized (this.collectionsMap) {
                        if (collectionsRefreshId.isMostRecent(databaseName, refreshId)) {
                            // add the db to the map anyway (so as to mark that we have already loaded this db and it's
                            // collections - though it may have no children).
                            this.collectionsMap.put(databaseName, new LinkedHashMap<>());
                            invokeCallback = true;
                        }
                    }
                    if (invokeCallback && asyncCompletedCallback != null) {
                        asyncCompletedCallback.apply(errMsg);
                    }
                    Logger.debug(refreshId + ": Finished reading collection names for " + databaseName + "  callback=" + asyncCompletedCallback);
                    return null;
                });
    }

    
    /**
     * Returns an empty list when reading the indexes failed
     *
     * @param databaseName the database containing the collection
     * @param collectionName the collection to get index names for
     * @return null when collections or indexes haven't been populated
     */
    public List<String> getIndexNames(String databaseName, String collectionName) {
        // Inside a database's map, a null value means the indexes were never loaded, and an empty
        // list means loading them failed.
        synchronized (this.collectionsMap) {
            Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
            if (allCollections == null) {
                return null;
            }
            
            List<String> indices = allCollections.get(collectionName);
            if (indices != null) {
                // we already fetched the indexes
                return indices;
            }
            
        }
        return null;
    }

    
    public List<String> getIndexNames(String databaseName, String collectionName, Function<String, Void> asyncCompletedCallback) {
        List<String> indexNames = getIndexNames(databaseName, collectionName);
        if( indexNames == null ) {
            refreshIndexNames(databaseName, collectionName, asyncCompletedCallback);
        }
        return indexNames;
    }

    
    /**
     * There is no request id here, so when calls overlap, the last reply to arrive wins.
     */
    public void refreshIndexNames(String databaseName, String collectionName, Function<String, Void> asyncCompletedCallback) {
        synchronized (this.collectionStatsMap) {
            // remove only this particular child.
            collectionStatsMap.remove(databaseName, collectionName);
        }
        // The collection stats were just cleared, so fetch them again.
        this.fetchCollectionStats(databaseName, collectionName);
        
        this.connector.getIndexNames(this, databaseName, collectionName, 
                (List<String> indexNames) -> {
                    synchronized (this.collectionsMap) {
                        Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
                        // If the database's collections are not loaded, the result is dropped and
                        // the callback is not invoked.
                        if (allCollections == null) {
                            Logger.debug("Couldn't find database to update indexes for: "+databaseName + "." + collectionName);
                            return null;
                        }
                        allCollections.put(collectionName, indexNames);
                    }
                    if (asyncCompletedCallback != null) {
                        asyncCompletedCallback.apply(null);
                    }
                    Logger.debug("Finished reading index names for " + databaseName + "." + collectionName);
                    return null;
                },
                (errMsg) -> {
                    synchronized (this.collectionsMap) {
                        Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
                        if (allCollections != null) {
                            // Failure is stored as an empty list so the cached getter does not
                            // fetch again. Nothing is stored if the database is not loaded.
                            allCollections.put(collectionName, new ArrayList<>());
                        }
                    }
                    if (asyncCompletedCallback != null) {
                        asyncCompletedCallback.apply(errMsg);
                    }
                    Logger.debug("Finished reading index names for " + databaseName + "." + collectionName);
                    return null;
                });
    }

        
    /**
     * Clean up only occurs once
     */
    public void close() {
        // Only the first call closes the SSH session cache entry and the connector. Later calls
        // return at once.
        if (this.isClosing) {
            return;
        }
        this.isClosing = true;
        Logger.debug("Closing connection...");
        this.isConnected = false;
        Session.Cache.close(this.getConnectionInfo());
        this.connector.close(this);  
        
    }

    
    /**
     * @return is this connection established
     */
    public boolean isConnected() {
        return this.isConnected;
    }
    
    
    /**
     * @return Empty string when the server version is unknown (otherwise will always be some string)
     */
    public String getServerVersion() {
        return this.serverVersion;
    }
    
   
    /**
     * Missing parts become 0, and parsing stops at the first part that is not a number. For
     * example, "3.6" gives [3, 6, 0], "3.4.1-rc0" gives [3, 4, 0], and an unknown (empty) version
     * gives [0, 0, 0].
     */
    protected int[] tokenizeServerVersion() {
        int[] version = {0, 0, 0};
        String[] versionParts = this.serverVersion.split("\\.");
        for (int i = 0; i < version.length && i < versionParts.length; i++) {
            try {
                version[i] = Integer.parseInt(versionParts[i]);
            } catch (NumberFormatException ex) {
                break;
            }
        }
        return version;
    }
    
    
    /**
     * This compares major, then minor, then revision. Because an unknown version parses as 0.0.0,
     * it returns false for any major above 0.
     */
    public boolean isVersionOrLater(int major, int minor, int revision) {
        int[] version = tokenizeServerVersion();
        
        if (version[0] < major) {
            return false;
        }
        if (version[0] > major) {
            return true;
        }
        
        // ie. 3.4 is newer than 3.2
        if (version[1] < minor) {
            return false;
        }
        if (version[1] > minor) {
            return true;
        }
        
        // ie. 3.4.1 is newer than 3.4.0
        if (version[2] < revision) {
            return false;
        }
        if (version[2] > revision) {
            return true;
        }
        
        // equal to or newer than specified
        return true;
    }
    
    
    public boolean isVersionOrLater(int major, int minor) {
        return this.isVersionOrLater(major, minor, 0);
    }

    
    public void setServerVersion(String version) {
        this.serverVersion=version;
    }
    
    
    public boolean isVersionKnown() {
        return !Strings.isNullOrEmpty(this.serverVersion);
    }
    
    
    public User getCurrentUser() {
        return this.currentUser;
    }
    
    
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
    
    
    // Logically, this does not belong to the Connection class, but there is an advantage of keeping this with assorted 
    // Connection info that is cached, we get automatic cache invalidation when we refresh the collection names, and 
    // since our caching logic is based on a single public method getCollectionNames(), we get safety of having all the 
    // fields related to caching being updated/retrieved in a single place and we don't have special logic split out
    // in another manager somewhere else (which would have to add special synchronization logic, etc.).
    public Document getDBStats(String databaseName) {
        synchronized (this.dbStatsMap) {
            Document statsDoc = dbStatsMap.get(databaseName);
            // The placeholder is matched by identity, because it is an empty Document that another
            // empty document could equal. While a read is in progress, callers see null. After a
            // failure they get permanentErrorDoc itself and can test for it with ==.
            if (statsDoc == placeHolderDoc) {
                return null;
            }
            return statsDoc;
        }
    }
    
    
    /**
     * Fetch the database stats if we haven't obtained them in the past and it's not already in progress of being obtained
     * This is not a blocking call.
     * @param databaseName the database to obtain stats for
     */
    public void fetchDBStats(String databaseName) {
        // Any entry, including the placeholder or the error document, counts as already fetched.
        // After a failure, only refreshDBStats or clearing the cache leads to a new read.
        synchronized (this.dbStatsMap) {
            Document statsDoc = dbStatsMap.get(databaseName);
            if (statsDoc != null) {
                return;
            }
            dbStatsMap.put(databaseName, placeHolderDoc);
        }
        refreshDBStats(databaseName, null, null);
    }
    
    
    /**
     * Unlike fetchDBStats, this always queries. Only the newest request per database stores its
     * result and calls back.
     */
    public void refreshDBStats(String databaseName, Function<Document, Void> successCallback, Function<String, Void> failureCallback) {
        int refreshId;
        synchronized (this.dbStatsMap) {
            refreshId = dbStatsRefreshId.getNewRequestId(databaseName);
        }
        
        this.connector.getDBStats(this, databaseName, 
                (Document statsDoc) -> {
                    boolean invokeCallback = false;
                    synchronized (this.dbStatsMap) {
                        if (dbStatsRefreshId.isMostRecent(databaseName, refreshId)) {
                            this.dbStatsMap.put(databaseName, statsDoc);
                            invokeCallback = true;
                        }
                    }
                    if (invokeCallback && successCallback != null) {
                        successCallback.apply(statsDoc);
                    }
                    return null;
                },
                (errMsg) -> {
                    boolean invokeCallback = false;
                    synchronized (this.dbStatsMap) {
                        if (dbStatsRefreshId.isMostRecent(databaseName, refreshId)) {
                            // A failure is cached as permanentErrorDoc, so fetchDBStats will not
                            // retry it.
                            this.dbStatsMap.put(databaseName, permanentErrorDoc);
                            invokeCallback = true;
                        }
                    }
                    if (invokeCallback && failureCallback != null) {
                        failureCallback.apply(errMsg);
                    }
                    return null;
                });
    }
    
    
    
    /**
     * Follows the same placeholder and error-document rules as getDBStats.
     */
    public Document getCollectionStats(String databaseName, String collectionName) {
        synchronized (this.collectionStatsMap) {
            Document statsDoc = collectionStatsMap.get(databaseName, collectionName);
            if (statsDoc == placeHolderDoc) {
                return null;
            }
            return statsDoc;
        }
    }
    
    
    public void clearCollectionStats(String databaseName, String collectionName) {
        synchronized (this.collectionStatsMap) {
            collectionStatsMap.remove(databaseName, collectionName);
        }
    }
    
    
    /**
     * Fetch the collection stats if we haven't obtained them in the past and it's not already in progress of being obtained
     * This is not a blocking call.
     * @param databaseName the database to obtain stats for
     */
    public void fetchCollectionStats(String databaseName, String collectionName) {
        // Follows the same rule as fetchDBStats: an existing entry of any kind suppresses a new
        // read.
        synchronized (this.collectionStatsMap) {
            Document statsDoc = collectionStatsMap.get(databaseName, collectionName);
            if (statsDoc != null) {
                return;
            }
            collectionStatsMap.put(databaseName, collectionName, placeHolderDoc);
        }
        refreshCollectionStats(databaseName, collectionName, null, null);
    }
    
    
    public void refreshCollectionStats(String databaseName, String collectionName, Function<Document, Void> successCallback, Function<String, Void> failureCallback) {
        // Request ids are tracked per (database, collection) pair, so refreshing one collection
        // does not supersede replies for another.
        Pair<String, String> key = new Pair<>(databaseName, collectionName);
        int refreshId;
        synchronized (this.collectionStatsMap) {
            refreshId = collectionStatsRefreshId.getNewRequestId(key);
        }
        
        this.connector.getCollectionStats(this, databaseName, collectionName, 
                (Document statsDoc) -> {
                    boolean invokeCallback = false;
                    synchronized (this.collectionStatsMap) {
                        if (collectionStatsRefreshId.isMostRecent(key, refreshId)) {
                            this.collectionStatsMap.put(databaseName, collectionName, statsDoc);
                            invokeCallback = true;
                        }
                    }
                    if (invokeCallback && successCallback != null) {
                        successCallback.apply(statsDoc);
                    }
                    return null;
                },
                (errMsg) -> {
                    boolean invokeCallback = false;
                    synchronized (this.collectionStatsMap) {
                        if (collectionStatsRefreshId.isMostRecent(key, refreshId)) {
                            this.collectionStatsMap.put(databaseName, collectionName, permanentErrorDoc);
                            invokeCallback = true;
                        }
                    }
                    if (invokeCallback && failureCallback != null) {
                        failureCallback.apply(errMsg);
                    }
                    return null;
                });
    }    
    
    
    public DBServerConnector getConnector() {
        return this.connector;
    }

    
    public ColoringPreferenceStore getColorStore() {
        return this.connectionInfo.getColorStore();
    }
    
    
    
    /**
     * Passing null unregisters the provider. Because the map has weak keys, registration alone
     * does not keep this Connection from being garbage-collected.
     */
    public void setServerProvider(LiveServerProvider serverProvider) {
        synchronized (PROVIDERS) {
            if (serverProvider == null) {
                PROVIDERS.remove(this);
            } else {
                PROVIDERS.put(this, serverProvider);
            }
        }
    }


    public void setServerListHasChangedListener(Runnable runnable) {
        this.serverListHasChangedListener = runnable;
    }


    /**
     * The returned array is a reference to this Connection's real list - don't hang onto it.
     *
     * @return list of every server that makes up the stuff that we're connected to
     */
    public List<? extends DBServerDescription> getServerDescriptionList() {
        // This returns the live list. The updater may swap in a new list at any time, so callers
        // should read from it and then drop it.
        synchronized (this) {
            return serverDescriptionList;
        }
    }

    /**
     * Replaces the server list; the listener is run when the set of servers has changed.
     */
    public void setServerDescriptionList(List<? extends DBServerDescription> serverDescriptionList) {
        boolean hasChanged;
        synchronized (this) {
            // The change test compares the lists as sets, using equals on the descriptions, so
            // reordering alone does not fire the listener.
            hasChanged = !new HashSet<>(this.serverDescriptionList).equals(new HashSet<>(serverDescriptionList));
            this.serverDescriptionList = serverDescriptionList;
        }
        // The listener runs outside this method's own lock.
        if (hasChanged && serverListHasChangedListener != null) {
            serverListHasChangedListener.run();
        }
    }

    /**
     * @return list of replica members of this Connection
     */
    public List<DBReplicaMemberDescription> getReplicaMembers() {
        return 
             this.getServerDescriptionList().stream()
                    .filter(server -> server instanceof DBReplicaMemberDescription)
                    .map(replicaMember -> (DBReplicaMemberDescription) replicaMember)
                    .collect(Collectors.toList());
    }

    
    /**
     * @return if servers are all shards or replica members not known: element 0 of
     *         serverDescriptionList or else,
     *           if replica set
     *              element where isPrimary property is set 
     *              or if the primary is not known, element 0 of serverDescriptionList
     */
    public DBServerDescription getPrimaryServer() {
        // This locks the list object rather than the Connection, so it does not exclude a
        // concurrent replacement of the list. An empty list makes get(0) throw.
        synchronized (this.serverDescriptionList) {
            for (DBServerDescription serverDescription : this.serverDescriptionList) {
                // If no server is designated to be master, returns the first in list
                if (serverDescription instanceof DBReplicaMemberDescription) {
                    if (((DBReplicaMemberDescription) serverDescription).getRecentState().isPrimary()) {
                        return serverDescription;
                    }
                }
            }
            return this.serverDescriptionList.get(0);
        }
    }

    
    /**
     * @return true if any of the servers is a sharded server
     */
    public boolean isSharded() {
        synchronized (this.serverDescriptionList) {
            return this.serverDescriptionList.stream()
            .anyMatch(server -> server instanceof DBShardedServerDescription);
        }
    }

    
    @Override
    public String toString() {
        return "Connection{" + "connectionInfo=" + connectionInfo + ", client=" + client + ", databaseNames=" + databaseNames + ", collectionsMap=" + collectionsMap + ", isConnected=" + isConnected + '}';
    }
    
    // Makes sure the connection is closed when this object is garbage collected.
    @Override
    protected void finalize() throws Throwable {
        // Closing from finalize means a connection that is only garbage-collected still releases
        // its session and connector, once no other copy shares them. Because close() runs only
        // once, an earlier explicit close makes this call a no-op.
        try {
            Logger.debug("");
            if (this.shareCount.decrementAndGet() <= 0) {
                this.close();
            }
        }
        finally
        {
            super.finalize();
        }
    }
    
}
