/*
 * Root tree node for one Connection, holding its DatabaseNode children. refresh stores the
 * connection and rebuilds the databases as lazy nodes, in sorted name order, each given a load
 * placeholder. The constructor also adds a ReplicaSetNode for a MULTI-mode connection that is not
 * sharded. Colors use the connection-level entry of the color store. The tooltip lists connection,
 * user, servers, server version and SSH tunnel.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

public class ConnectionNode extends DNode {
	/**
	 * Not final because refresh can swap in another connection.
	 */
	private Connection connection;
	private ReplicaSetNode replicaSetNode = null;
	private final List<DatabaseNode> databases = new ArrayList<>();

	public ConnectionNode(Connection connection) {
		this(connection, true);
	}
	
    public ConnectionNode(Connection connection, boolean includeSystemCollections) {
    	// The replica set node is decided only here; later refresh calls keep it as it is.
    	refresh(connection, includeSystemCollections);
    	
    	if (connection.getConnectionInfo().getConnectionMode().equals(ConnectionInfo.CONNECTION_MODE.MULTI)
    			&& !connection.isSharded()) {
    		replicaSetNode = new ReplicaSetNode(this);
    	}
    }
    
    public void refresh(Connection connection, boolean includeSystemCollections) {
    	this.connection = connection;
    	
		// Cleared first so a repeated refresh does not duplicate databases; if no names are
		// returned, the node is left with none.
		databases.clear();
		
		// make "lazy" nodes, and populate those parts of the tree when the user drills down

		List<String> dbNames = connection.getDatabaseNames();
		if (dbNames == null) {
		    return;
		}
		
		// sort the database names alphabetically
		for (String dbName : new TreeSet<>(dbNames)) {
		    DatabaseNode databaseNode = new DatabaseNode(dbName, this);
		    databaseNode.addLoadPlaceholder();
		}
    }
	
	public ReplicaSetNode getReplicaSetNode() {
		return replicaSetNode;
	}
                            
	@Override
	public String getName() {
		return connection.getShortString();
	}
    
    public List<DatabaseNode> getDatabases() {
		return databases;
	}
    
	@Override
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Package-private, so only classes in this package can add databases.
	 */
	void addDatabase(DatabaseNode db) {
		this.databases.add(db);
	}
	
	public void removeDatabase(DatabaseNode databaseNode) {
		this.databases.remove(databaseNode);
	}
	
	/**
	 * First exact name match, or null.
	 */
	public DatabaseNode getDatabase(String databaseName) {
		for (DatabaseNode databaseNode : databases) {
			if (databaseNode.getName().equals(databaseName)) {
				return databaseNode;
			}
		}
		
		return null;
	}

	@Override
	public DNode getParent() {
		// Root of the tree, so the viewer's parent lookup stops here.
		return null;
	}
	
	@Override
	public void setColor(Color color) {
		connection.getColorStore().setColor(color);
	}

	@Override
	public Color getColor() {
		return connection.getColorStore().getColor();
	}
	
	@Override
	public String getToolTipText() {
		// Sections end in "\n" and a blank line precedes the SSH part; trim removes the trailing
		// newlines, so without SSH the text ends at the server version.
		if (getConnection() == null) {
			return null;
		}
		
		ConnectionInfo connectionInfo = connection.getConnectionInfo();
		StringBuilder tooltipText = new StringBuilder();
		tooltipText.append("Connection: ");
		tooltipText.append(connection.getShortString());
		tooltipText.append("\n");
		
		if (connectionInfo.isUseAuthentication()){
			tooltipText.append("User: ");
			tooltipText.append(connectionInfo.getUserName());
			tooltipText.append("\n");
		}
		
		tooltipText.append("Server(s):");
		connection
			.getServerDescriptionList()
			.forEach(server -> {
				tooltipText.append("\n\t");
				tooltipText.append(server.toString());
			});
		tooltipText.append("\n");
		
		tooltipText.append("Server version: ");
		tooltipText.append(getConnection().getServerVersion());
		tooltipText.append("\n");
	
		tooltipText.append("\n");
		if (connectionInfo.isUseSSH()){
			tooltipText.append("SSH tunnel: ");
			tooltipText.append(connectionInfo.getSshUserName());
			tooltipText.append("@");
			tooltipText.append(connectionInfo.getSshAddress());
			tooltipText.append(":");
			tooltipText.append(connectionInfo.getSshPort());
			tooltipText.append("\n");
		}
		
		return tooltipText.toString().trim();
	}
}
