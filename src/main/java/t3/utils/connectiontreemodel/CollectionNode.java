/*
 * Models one collection under a DatabaseNode, registering itself with that parent when built and
 * keeping a dotted path fixed at that time. It holds IndexNode children; hasLoadedIndices reports
 * false while the only child is a placeholder, which tells the content provider to load index
 * names. Colors go to and come from the connection's color store, keyed by database and collection
 * name. A paired ".files"/".chunks" bucket also uses the bucket name as its key. The tooltip uses
 * collection stats cached on the connection, starting a fetch when none are cached, and formats
 * the fields it finds one per line.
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

public class CollectionNode extends DNode {
	private String name;
	/**
	 * Parent path plus "." plus name, set once here, so setName does not change it.
	 */
	private final String absolutePath;
	private final DatabaseNode parent;
	private final List<IndexNode> indices = new ArrayList<IndexNode>();
	private boolean isNew = false;
	private boolean isPlaceholder = false;
	
	public CollectionNode(String name, DatabaseNode parent) {
        super();
        this.name = name;
        this.parent = parent;
        this.absolutePath = parent.getAbsolutePath() + "." + name;
        // Registration happens here, which is why callers can discard the new node.
        parent.addCollection(this);
    }
	
	/**
	 * The placeholder makes hasLoadedIndices return false until real index names replace it.
	 */
	public void addLoadPlaceholder() {
		// do this for the index
		IndexNode loadPlaceholder = new IndexNode("Loading...", this);
		loadPlaceholder.setIsPlaceholder(true);
	}
	
	@Override
    public String getName() {
        return this.name;
    }
    
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}

	@Override
	public DatabaseNode getParent() {
		return parent;
	}
	
	public boolean isStoredJS() {
		return this.name.equals("system.js");
	}
	
	/**
	 * Counts only when the sibling exists: "fs.files" is a bucket if the parent has "fs.chunks",
	 * and the reverse; a lone "fs.files" gives false.
	 */
	public boolean isGridFsBucket() {
		if (this.name.endsWith(".files")){
			String bucket = this.name.substring(0, this.name.length() - ".files".length()); 
			return parent.contains(bucket+".chunks");
		}
		if (this.name.endsWith(".chunks")){
			String bucket = this.name.substring(0, this.name.length() - ".chunks".length());
			return parent.contains(bucket+".files");
		}
		return false;
	}
	
	/**
	 * Strips the suffix without checking for a sibling: "fs.chunks" gives "fs", a name without
	 * either suffix gives "".
	 */
	public String getBucketName() {
		if (this.name.endsWith(".files")){
			return this.name.substring(0, this.name.length() - ".files".length()); 
		}
		if (this.name.endsWith(".chunks")){
			return this.name.substring(0, this.name.length() - ".chunks".length());
		}
		return "";
	}
	
	public void addIndex(IndexNode indexNode) {
		indices.add(indexNode);
	}
	
	public List<IndexNode> getIndices() {
		return indices;
	}
	
	public void removeIndex(IndexNode indexNode) {
		indices.remove(indexNode);
	}
	
	/**
	 * Linear scan on exact name; the first match wins.
	 */
	public boolean hasIndex(String indexName) {
		for (IndexNode indexNode : indices) {
			if (indexNode.getName().equals(indexName)) {
				return true;
			}
		}
		
		return false;
	}
	
	public IndexNode getIndex(String indexName) {
		for (IndexNode indexNode : indices) {
			if (indexNode.getName().equals(indexName)) {
				return indexNode;
			}
		}
		
		return null;
	}
	
	public boolean isSystemIndexes() {
		return getName().equals("system.indexes");
	}
	
    @Override
    public String toString() {
        return this.name;
    }
    
    public String getDatabaseName() {
    	DatabaseNode databaseNode = getParent();
    	if (databaseNode == null) {
    		return "";
    	}
    	
    	return databaseNode.getName();
    }
    
    /**
     * Walks collection to database to connection node; null if either link is missing.
     */
    @Override
    public Connection getConnection() {
    	DatabaseNode databaseNode = getParent();
    	if (databaseNode == null) {
    		return null;
    	}
    	
    	ConnectionNode connectionNode = databaseNode.getParent();
    	if (connectionNode == null) {
    		return null;
    	}
    	
    	return connectionNode.getConnection();
    }
    
    /**
     * Compares only collection and database names, not connections, so "users" in "shop" matches
     * on two different connections.
     */
    public boolean matches(CollectionNode other) {
    	if (other == null) {
    		return false;
    	}
    	
    	return this.name.equals(other.getName())
    			&& getDatabaseName().equals(other.getDatabaseName());
    }
	
	public boolean isNew() {
		return isNew;
	}
	
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public boolean isPlaceholder() {
		return isPlaceholder;
	}
	
	public void setIsPlaceholder(boolean isLoadPlaceholder) {
		this.isPlaceholder = isLoadPlaceholder;
	}
	
	/**
	 * False only when there is exactly one index and it is a placeholder; an empty list counts as
	 * loaded.
	 */
	public boolean hasLoadedIndices() {
		if (indices.size() == 1
				&& indices.get(0).isPlaceholder()) {
			return false;
		}
		
		return true;
	}

	public void clear() {
		indices.clear();
	}
	
	/**
	 * Rejects a null name, any "system." collection, and the admin, local and config databases.
	 */
	public boolean isValidatable() {
		if (this.name == null) { return false; }
		if (this.name.startsWith("system.")) { return false; }
		
		return isValidatableDatabase(getDatabaseName());
	}
	
	public static boolean isValidatableDatabase(String db) {
		if ("admin".equals(db) || "local".equals(db) || "config".equals(db)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void setColor(Color color) {
		// For a bucket member the color is also stored under the bucket key, which getColor reads:
		// coloring "fs.files" writes keys "fs.files" and "fs", and "fs.chunks" then reads "fs".
		getConnection().getColorStore().setColor(color, parent.getName(), getName());
		if (this.isGridFsBucket()) {
			getConnection().getColorStore().setColor(color, parent.getName(), getBucketName());
		}
	}

	@Override
	public Color getColor() {
		if (this.isGridFsBucket()) {
			return getConnection().getColorStore().getColor(parent.getName(), getBucketName());
		}
		else {
			return getConnection().getColorStore().getColor(parent.getName(), getName());
		}
	}
	
	@Override
	public String getToolTipText() {
		Connection conn = getConnection();
		if (conn == null) {
			return null;
		}
		
		Document statsDoc = conn.getCollectionStats(this.getDatabaseName(), this.getName());
		// Returns null until stats are cached, so a later tooltip can show them once the fetch
		// completes.
		if (statsDoc == null) {
			// spawn a job to fetch the stats and refresh
			conn.fetchCollectionStats(getDatabaseName(), this.getName());
			
			return null;
		}
		
		return showCollectionStats(statsDoc);
	}
	
	private static String showCollectionStats(Document statsDoc) {
		if (statsDoc == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Puts a newline before every line except the first, so fields that are missing or of the
		// wrong type leave no blank lines.
		boolean requiresCR = false;
		try {
			Object ns = statsDoc.getFieldValue("ns");
			if (ns instanceof String) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Collection: ");
				sb.append(ns.toString());
				requiresCR = true;
			}
			
			Object count = statsDoc.getFieldValue("count");
			if (count instanceof Number) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Count: ");
				// US grouping, so a count of 12345 shows as "12,345".
				sb.append(NumberFormat.getNumberInstance(Locale.US).format(count));
				requiresCR = true;
			}
			
			Object size = statsDoc.getFieldValue("size");
			if (size instanceof Number) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Size: ");
				sb.append(StringHelpers.toHumanReadableByteCount((Number)size));

				requiresCR = true;
			}
			
			Object storageSize = statsDoc.getFieldValue("storageSize");
			if (storageSize instanceof Number) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Storage Size: ");
				sb.append(StringHelpers.toHumanReadableByteCount((Number)storageSize));
				requiresCR = true;
			}
			
			Object indexes = statsDoc.getFieldValue("nindexes");
			if (indexes instanceof Number) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Indexes: ");
				sb.append(NumberFormat.getNumberInstance(Locale.US).format(indexes));
				requiresCR = true;
			}
			
			Object indexSize = statsDoc.getFieldValue("totalIndexSize");
			if (indexSize instanceof Number) {
				if (requiresCR) {
					sb.append('\n');
				}
				sb.append("Total Index Size: ");
				// The last field does not set requiresCR because nothing follows it.
				sb.append(StringHelpers.toHumanReadableByteCount((Number)indexSize));
			}
		}
		catch (Throwable t) {
			
		}
		
		// Any exception while reading fields is swallowed, and the lines built so far are
		// returned.
		return sb.toString();
	}
}
