/*
 * Stands in for a database server connector in tests, answering every call from an in-memory map
 * of database names to collection names. `connect` counts each successful call and hands out a
 * Connection whose client name carries that count. Both `connect` and `refreshDatabaseNames` copy
 * the map's current keys into the connection, so tests can change `databases` between calls and
 * see the change after a refresh. `close` records whatever it is given in `closed`. URI handling
 * covers only host and port, the stats calls answer synchronously with fixed documents, and build
 * info, server status and all-collection stats report an error instead.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import t3.utils.QueryResult;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/** Plays the host's connector: a server with a fixed set of databases and collections, in memory. */
public class FakeConnector implements DBServerConnector {

    /**
     * Database name to its collection names; LinkedHashMap keeps insertion order, so connections
     * list "shop" before "admin".
     */
    public final Map<String, List<String>> databases = new LinkedHashMap<>();
    /**
     * Every object handed to close, in call order, duplicates included.
     */
    public final List<Object> closed = new ArrayList<>();
    /**
     * Count of successful connects, also used to number client names.
     */
    public int connects;
    /**
     * When true, connect throws before counting.
     */
    public boolean refuse;

    public FakeConnector() {
        databases.put("shop", Arrays.asList("orders", "customers"));
        databases.put("admin", Arrays.asList("system.users"));
    }

    @Override
    public Connection connect(ConnectionInfo info, IProgressTracker tracker, DBServerDescription description) throws ConnectionManagerException {
        // A refused connect leaves `connects` unchanged, so the next client name continues the
        // sequence.
        if (refuse) {
            throw new ConnectionManagerException("refused");
        }
        connects++;
        // The first connect yields "client-1", the second "client-2".
        Connection connection = new Connection(info, "client-" + connects, this);
        // A fresh list of the keys, so later edits to `databases` reach this connection only
        // through refreshDatabaseNames.
        connection.setDatabaseNames(new ArrayList<>(databases.keySet()));
        return connection;
    }

    @Override
    public void close(Object connection) {
        closed.add(connection);
    }

    @Override
    public boolean refreshDatabaseNames(Connection connection, boolean registerDBNames) {
        connection.setDatabaseNames(new ArrayList<>(databases.keySet()));
        // Always reports success.
        return true;
    }

    @Override
    public ConnectionInfo fromUri(String uri) {
        // Any other scheme yields null rather than an exception.
        if (!uri.startsWith("mongodb://")) {
            return null;
        }
        String[] hostPort = uri.substring("mongodb://".length()).split("[:/]");
        ConnectionInfo info = new ConnectionInfo();
        info.setServerDescription(new DBServerDescription(hostPort[0], Integer.parseInt(hostPort[1])));
        info.setName(hostPort[0]);
        return info;
    }

    @Override
    public String toUri(ConnectionInfo info, boolean includePassword, boolean quoteReserved) {
        // The password and quoting flags are ignored; only server and port appear, in the form
        // fromUri reads back.
        return "mongodb://" + info.getServer() + ":" + info.getPort() + "/";
    }

    @Override
    public List<ConnectionInfo> fromMultipleURIs(String text) {
        // Blank lines are skipped; any line without the mongodb scheme becomes a null entry
        // through fromUri.
        return Arrays.stream(text.split("\n")).filter(l -> !l.trim().isEmpty()).map(this::fromUri).collect(Collectors.toList());
    }

    @Override
    public String toMultipleURIs(Collection<? extends ConnectionInfo> infos, boolean includePassword, boolean quoteReserved) {
        // Lines are joined by newline, the form fromMultipleURIs splits again.
        return infos.stream().map(i -> toUri(i, includePassword, quoteReserved)).collect(Collectors.joining("\n"));
    }

    @Override
    public void updateServerStatus(Connection connection) {
    }

    @Override
    public void getCollectionNames(Connection connection, String db, Function<List<String>, Void> callback, Function<String, Void> errorCallback) {
        // An unknown database goes to errorCallback with its name; a known one hands over the
        // stored list itself.
        if (databases.containsKey(db)) {
            callback.apply(databases.get(db));
        } else {
            errorCallback.apply("no database " + db);
        }
    }

    @Override
    public void getIndexNames(Connection connection, String db, String collection, Function<List<String>, Void> callback, Function<String, Void> errorCallback) {
        // Every collection reports only the default index.
        callback.apply(Arrays.asList("_id_"));
    }

    /**
     * size and dataSize carry the given value; count is always 3.
     */
    private static Document stats(long size) {
        Document doc = new Document();
        doc.addField(new Field("size", FieldType.NUMBER_LONG, size));
        doc.addField(new Field("dataSize", FieldType.NUMBER_LONG, size));
        doc.addField(new Field("count", FieldType.NUMBER_LONG, 3L));
        return doc;
    }

    @Override
    public void getDBStats(Connection connection, String db, Function<Document, Void> onResult, Function<String, Void> onError) {
        // 2048 here and 1024 for a collection, so tests can tell the two answers apart.
        onResult.apply(stats(2048));
    }

    @Override
    public void getCollectionStats(Connection connection, String db, String collection, Function<Document, Void> onResult, Function<String, Void> onError) {
        onResult.apply(stats(1024));
    }

    @Override
    public void getAllCollectionStats(Connection connection, String db, Function<QueryResult, Void> onResult, Function<String, Void> onError) {
        onError.apply("not kept");
    }

    @Override
    public boolean killOperation(Connection connection, String opid, Document options, Consumer<String> onError) {
        return false;
    }

    @Override
    public void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
        onError.accept("not kept");
    }

    @Override
    public void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
        onError.accept("not kept");
    }
}
