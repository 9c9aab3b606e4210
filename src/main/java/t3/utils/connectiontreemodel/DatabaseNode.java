/*
 * Models one database under a connection node, holding its collection nodes in a list guarded by
 * the instance lock. Construction registers the node with its parent. populateCollections rebuilds
 * the list from the connection's collection names and gives each collection its own loading
 * placeholder. Colour is stored in the connection's colour store under the database name. The
 * tooltip formats database statistics cached by the connection, and asks the connection to fetch
 * them when they are absent.
 */
package t3.utils.connectiontreemodel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.Color;

import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.document.Document;

public class DatabaseNode extends DNode {
    private final String name;
    /**
     * Connection short string and database name joined by a slash, fixed at construction.
     */
    private final String absolutePath;
    private final ConnectionNode parent;
    /**
     * Read and written only inside synchronized methods; getCollections hands out a copy as an
     * array.
     */
    private final List<CollectionNode> collections = new ArrayList<>();

    public DatabaseNode(String name, ConnectionNode parent) {
        this.name = name;
        this.parent = parent;
        
        Connection connection = parent.getConnection();
        absolutePath = connection.getShortString() + "/" + name;   
        // Registering here means creating the node is enough to make it a child of the connection.
        parent.addDatabase(this);
    }

    synchronized public void addLoadPlaceholder() {
        // This method does not store the placeholder itself; hasLoadedCollections recognises it by
        // its placeholder flag when it is the only entry.
        CollectionNode loadPlaceholder = new CollectionNode("Loading...", this);
        loadPlaceholder.setIsPlaceholder(true);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    synchronized public CollectionNode[] getCollections() {
        CollectionNode[] collectionNodes = new CollectionNode[collections.size()];
        return collections.toArray(collectionNodes);
    }

    @Override
    public ConnectionNode getParent() {
        return parent;
    }

    synchronized void addCollection(CollectionNode coll) {
        collections.add(coll);
    }
    
    synchronized public void removeCollection(CollectionNode collection) {
        collections.remove(collection);
    }

    synchronized public boolean contains(String collectionName) {
        for (CollectionNode node: collections) {
            if (node.getName().equals(collectionName)) {
                return true;
            }
        }
        return false;
    }

    synchronized public CollectionNode getCollection(String collectionName) {
        // Linear scan by exact, case-sensitive name; returns the first match or null.
        for (CollectionNode collectionNode: collections) {
            if (collectionNode.getName().equals(collectionName)) {
                return collectionNode;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
    
    synchronized public boolean hasLoadedCollections() {
        // A list holding only the loading placeholder means collections are still pending, while
        // an empty list counts as loaded.
        if (collections.size() == 1 && collections.get(0).isPlaceholder()) {
            return false;
        }
        return true;
    }

    synchronized public void clear() {
        collections.clear();
    }

    @Override
    public Connection getConnection() {
        if (parent == null) return null;
        return parent.getConnection();
    }

    public void populateCollections() {
        // Existing nodes, including any placeholder, are dropped first, so a missing connection or
        // a null name list leaves the database with no collections.
        clear();

        Connection connection = getConnection();
        if (connection == null) return;

        List<String> collNames = connection.getCollectionNames(getName(), true);
        if (null == collNames) {
            return;
        }

        for (String collName : collNames) {
            CollectionNode collectionNode = new CollectionNode(collName, this);
            // Each new collection receives its own loading placeholder entry.
            collectionNode.addLoadPlaceholder();
        }
    }

    public boolean isDollarExternal() {
        return isDollarExternal(name);
    }

    public static boolean isDollarExternal(String name) {
        if (name == null) return false;
        // Lowercasing first makes the match ignore case, so $External and $EXTERNAL both match;
        // null never matches.
        return name.toLowerCase().equals("$external");
    }

    public static boolean containsDollarExternal(List<DatabaseNode> databases) {
        // Returns true as soon as any database in the list is $external; an empty list gives
        // false.
        for (DatabaseNode databaseNode: databases) {
            if (databaseNode.isDollarExternal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setColor(Color color) {
        // Colour is kept in the connection's colour store under the database name instead of in
        // the inherited field.
        getConnection().getColorStore().setColor(color, getName());
    }

    @Override
    public Color getColor() {
        return getConnection().getColorStore().getColor(getName());
    }

    @Override
    public String getToolTipText() {
        Connection conn = getConnection();
        if (conn == null) {
            return null;
        }

        // On a cache miss this asks the connection to fetch stats and returns null, so the tooltip
        // falls back to the default until a later call finds the document.
        Document statsDoc = conn.getDBStats(getName());
        if (statsDoc == null) {
            conn.fetchDBStats(getName());
            return null;
        }
        else {
            return showDBStats(statsDoc);
        }
    }

    /**
     * Builds one line per recognised stats field in a fixed order, skipping fields that are
     * missing or of the wrong type. For example, db "test" and objects 12345 give Database: test,
     * a newline, then Objects: 12,345. Counts use US digit grouping, and sizes go through
     * toHumanReadableByteCount.
     */
    private static String showDBStats(Document statsDoc) {
        if (statsDoc == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Set after the first line so each later line is preceded by a newline and the text never
        // starts or ends with one.
        boolean requiresCR = false;
        try {
            Object db = statsDoc.getFieldValue("db");
            if (db instanceof String) {
                if (requiresCR) sb.append('\n');
                sb.append("Database: ");
                sb.append(db.toString());
                requiresCR = true;
            }

            Object collections = statsDoc.getFieldValue("collections");
            if (collections instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Collections: ");
                sb.append(NumberFormat.getNumberInstance(Locale.US).format(collections));
                requiresCR = true;
            }

            Object objects = statsDoc.getFieldValue("objects");
            if (objects instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Objects: ");
                sb.append(NumberFormat.getNumberInstance(Locale.US).format(objects));
                requiresCR = true;
            }

            Object dataSize = statsDoc.getFieldValue("dataSize");
            if (dataSize instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Data Size: ");
                sb.append(StringHelpers.toHumanReadableByteCount((Number) dataSize));
                requiresCR = true;
            }

            Object storageSize = statsDoc.getFieldValue("storageSize");
            if (storageSize instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Storage Size: ");
                sb.append(StringHelpers.toHumanReadableByteCount((Number) storageSize));
                requiresCR = true;
            }

            Object indexes = statsDoc.getFieldValue("indexes");
            if (indexes instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Indexes: ");
                sb.append(NumberFormat.getNumberInstance(Locale.US).format(indexes));
                requiresCR = true;
            }

            Object indexSize = statsDoc.getFieldValue("indexSize");
            if (indexSize instanceof Number) {
                if (requiresCR) sb.append('\n');
                sb.append("Index Size: ");
                sb.append(StringHelpers.toHumanReadableByteCount((Number) indexSize));
            }
        }
        catch (Throwable ignored) {
            // return whatever was collected so far
        }

        return sb.toString();
    }
}
