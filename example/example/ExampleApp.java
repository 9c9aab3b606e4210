/*
 * Starts the app, gives a ConnectionManager the nested DriverConnector, and prints the database
 * names of whichever connection the user picks. The manager drives the connector. It calls connect
 * to open a MongoClient and list its databases, and it uses the URI methods to turn saved
 * connections into text and back. DriverConnector keeps no state of its own: each Connection
 * carries its MongoClient as its client, and the methods that query the server cast it back. Name
 * listings run on the calling thread, while the stats, build info, status and kill requests answer
 * only through their error callbacks.
 */
package example;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import t3.utils.App;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.DBServerConnector;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;

/**
 * Plays the host application: sets the tool, configures logging, shows the licence agreement, then
 * opens the connection manager with a connector of its own over the MongoDB Java driver and prints
 * the databases of the connection chosen there.
 */
public class ExampleApp {

    /**
     * The shell made here only serves as parent for the licence dialog and the manager window; it
     * is never opened itself.
     */
    public static void main(String[] args) {
        App.setCurrentTool(App.T3Tools.DM);
        App.configureLogging();
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        AppProperties.INSTANCE.load(ExampleApp.class);
        App.displayEula(ExampleApp.class, shell);

        ConnectionManager manager = new ConnectionManager(new DriverConnector());
        // A returned connection already holds its database names, stored by
        // DriverConnector.connect through refreshDatabaseNames.
        Connection connection = manager.show(shell);
        if (connection == null) {
            System.out.println("No connection chosen.");
        } else {
            System.out.println("Databases on " + connection.getShortString() + ": " + connection.getDatabaseNames());
            // Closed through the manager, which ignores null and otherwise calls Connection.close.
            manager.closeConnection(connection);
        }
        // The display is disposed last, after the shell that belongs to it.
        shell.dispose();
        display.dispose();
    }

    /** The host's connector: plain connections through the MongoDB Java driver, no authentication. */
    static class DriverConnector implements DBServerConnector {

        @Override
        public Connection connect(ConnectionInfo info, IProgressTracker tracker, DBServerDescription description) throws ConnectionManagerException {
            // The 5000 ms server selection timeout bounds how long a driver operation, such as the
            // listing below, waits for a reachable server before throwing, so a wrong host fails
            // in about five seconds.
            MongoClient client = new MongoClient(new ServerAddress(info.getServer(), info.getPort()),
                    MongoClientOptions.builder().serverSelectionTimeout(5000).build());
            // Only runtime exceptions are caught. The client is closed so that a failed connect
            // leaves no open client behind, and the cause is wrapped in the exception type the
            // interface declares.
            try {
                Connection connection = new Connection(info, client, this);
                refreshDatabaseNames(connection, true);
                return connection;
            } catch (RuntimeException e) {
                client.close();
                throw new ConnectionManagerException(e);
            }
        }

        /**
         * The argument arrives as Object and both it and its client are cast, so anything other
         * than a Connection made by connect throws ClassCastException.
         */
        @Override
        public void close(Object connection) {
            ((MongoClient) ((Connection) connection).getClient()).close();
        }

        /**
         * Both the flag and the result are fixed here: the names are always fetched and stored and
         * true is returned, while a driver failure throws instead.
         */
        @Override
        public boolean refreshDatabaseNames(Connection connection, boolean registerDBNames) {
            connection.setDatabaseNames(((MongoClient) connection.getClient()).listDatabaseNames().into(new ArrayList<>()));
            return true;
        }

        @Override
        public ConnectionInfo fromUri(String uri) {
            ServerAddress address = new ServerAddress(new com.mongodb.MongoClientURI(uri).getHosts().get(0));
            ConnectionInfo info = new ConnectionInfo();
            info.setServerDescription(new DBServerDescription(address.getHost(), address.getPort()));
            info.setName(address.toString());
            return info;
        }

        @Override
        public String toUri(ConnectionInfo info, boolean includePassword, boolean quoteReserved) {
            return "mongodb://" + info.getServer() + ":" + info.getPort() + "/";
        }

        @Override
        public List<ConnectionInfo> fromMultipleURIs(String text) {
            // Takes one URI per line and skips blank lines; a line fromUri can't parse throws and
            // fails the whole text.
            return text.lines().filter(l -> !l.isBlank()).map(this::fromUri).collect(Collectors.toList());
        }

        @Override
        public String toMultipleURIs(Collection<? extends ConnectionInfo> infos, boolean includePassword, boolean quoteReserved) {
            // Joined with newlines so that fromMultipleURIs splits the text back into the same
            // hosts and ports; an empty collection gives an empty string.
            return infos.stream().map(i -> toUri(i, includePassword, quoteReserved)).collect(Collectors.joining("\n"));
        }

        /**
         * Left empty, as this connector keeps no server status.
         */
        @Override
        public void updateServerStatus(Connection connection) {
        }

        @Override
        public void getCollectionNames(Connection connection, String db, Function<List<String>, Void> callback, Function<String, Void> onError) {
            // Lists on the calling thread and hands the result straight to callback; onError is
            // not used, so a driver exception reaches the caller.
            callback.apply(((MongoClient) connection.getClient()).getDatabase(db).listCollectionNames().into(new ArrayList<>()));
        }

        @Override
        public void getIndexNames(Connection connection, String db, String collection, Function<List<String>, Void> callback, Function<String, Void> onError) {
            // Each index document yields its name field, in the order the server lists them.
            callback.apply(((MongoClient) connection.getClient()).getDatabase(db).getCollection(collection).listIndexes()
                    .map(index -> index.getString("name")).into(new ArrayList<>()));
        }

        @Override
        public void getDBStats(Connection connection, String db, Function<Document, Void> onResult, Function<String, Void> onError) {
            // Each stats request answers at once through onError, so onResult is never called.
            onError.apply("Not shown by the example.");
        }

        @Override
        public void getCollectionStats(Connection connection, String db, String collection, Function<Document, Void> onResult, Function<String, Void> onError) {
            onError.apply("Not shown by the example.");
        }

        @Override
        public void getAllCollectionStats(Connection connection, String db, Function<QueryResult, Void> onResult, Function<String, Void> onError) {
            onError.apply("Not shown by the example.");
        }

        @Override
        public boolean killOperation(Connection connection, String opid, Document options, Consumer<String> onError) {
            // Reports through onError and returns false, so the caller knows nothing was killed.
            onError.accept("Not offered by the example.");
            return false;
        }

        @Override
        public void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            // Build info and status likewise answer only through onError.
            onError.accept("Not shown by the example.");
        }

        @Override
        public void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            onError.accept("Not shown by the example.");
        }
    }
}
