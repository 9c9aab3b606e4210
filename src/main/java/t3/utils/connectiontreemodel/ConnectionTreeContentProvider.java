/*
 * Feeds the JFace tree viewer a hierarchy of connection, replica set, database, collection and,
 * when enabled, index nodes. Database and collection children load lazily. The first request asks
 * the Connection for names, uses any already available at once, and passes a callback that
 * rebuilds the node and refreshes its subtree on the UI thread. A pending "database.collection"
 * path lets a selection be restored once that collection appears, and is then cleared. The select
 * methods find a top-level connection by identity and select the named database or collection.
 */
package t3.utils.connectiontreemodel;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

public class ConnectionTreeContentProvider implements ITreeContentProvider {
    /**
     * Off by default; while off, collections report no children.
     */
    protected boolean showIndexes = false;
    protected TreeViewer tv;
    protected Display display;
    /**
     * Empty means no selection is waiting to be restored.
     */
    private String prevSelectedPath = "";
    
    public ConnectionTreeContentProvider(TreeViewer tv, Display display) {
    	this.tv = tv;
    	this.display = display;
    }
    
    public void setShowIndexes(boolean showIndexes) {
        this.showIndexes = showIndexes;
    }
    
    public void setPreviousSelection(String databaseName, String collectionName) {
    	// ("shop", "orders") gives "shop.orders"; a null or empty collection gives just "shop".
    	prevSelectedPath = databaseName;
    	if (!Strings.isNullOrEmpty(collectionName)) {
    		prevSelectedPath = prevSelectedPath + '.' + collectionName;
    	}
    }

    @Override public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ConnectionNode) {
            ConnectionNode cNode = (ConnectionNode)parentElement;
            List<DNode> children = new ArrayList<>(cNode.getDatabases());
            ReplicaSetNode replicaSetNode = cNode.getReplicaSetNode();
            if (replicaSetNode != null) {
            	// Set again on each call; the replica set subtree is refreshed on the UI thread
            	// when the server list changes.
            	cNode.getConnection().setServerListHasChangedListener(() -> {
	            		Display.getDefault().asyncExec(() -> {
	            			tv.refresh(replicaSetNode, true);
	            		});
	            	}
	            );
            	
            	// The replica set node is listed before the databases.
            	children.add(0, replicaSetNode);
            }
            
            return children.toArray();
        }
        else if (parentElement instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode)parentElement;
            return getCollections(databaseNode);
        }
        else if (showIndexes && (parentElement instanceof CollectionNode)) {
        	return getIndices((CollectionNode)parentElement);
        }
        else if (parentElement instanceof ReplicaSetNode) {
        	return ((ReplicaSetNode)parentElement).getMemberNodes().toArray();
        }
        
        // Any other element, including a collection while showIndexes is off, has no children.
        return new Object[0];
    }
    
    protected Object[] getCollections(DatabaseNode databaseNode) {
        Connection connection = databaseNode.getParent().getConnection();
        
        // Once loaded, the existing collection nodes are returned without asking the connection.
        if (!databaseNode.hasLoadedCollections()) {
        	Logger.debug("CTCP: Loading collection names for "+databaseNode.getName());
        	
            // The call may return names it already has and later calls the callback after a
            // reload.
            List<String> collectionNames = connection.getCollectionNames(databaseNode.getName(), true, (errMsg) -> {
            		display.asyncExec(() -> {
                	databaseNode.populateCollections();
                	
                	CollectionNode selection = null;
                	if (!prevSelectedPath.isEmpty()) {
                		for (CollectionNode collectionNode : databaseNode.getCollections()) {
	                		// Same "database.collection" form that setPreviousSelection builds.
	                		if (prevSelectedPath.equals(databaseNode.getName() + "." + collectionNode.getName())) {
	                			Logger.debug("re-selecting previously selected item");
	                			
	                			// consume the prev selection
	                			prevSelectedPath = "";
	                			
	                			// update the selection ref
	                			selection = collectionNode;
	                			break;
	                		}
	                	}
                	}
                	
                	// update the view
                	tv.refresh(databaseNode, true);
                	
                	// re-select if needed
                	if (selection != null) {
                		// Selecting after the refresh ensures the viewer already has an item for
                		// the node.
                		tv.setSelection(new StructuredSelection(selection));
                	}
                });
                
            	return null;
            });
            
            // use the names already available right away
            if (collectionNames != null) {
                // Cleared first so earlier placeholders do not remain; each collection gets a
                // loading placeholder for its indexes.
                databaseNode.clear();
                for (String collName : collectionNames) {
                    CollectionNode collectionNode = new CollectionNode(collName, databaseNode);
                    collectionNode.addLoadPlaceholder();
                }
            }
        }
        
        return databaseNode.getCollections();
    }
    
    protected Object[] getIndices(CollectionNode collectionNode) {
    	Connection connection = collectionNode.getParent().getParent().getConnection();
        if (!collectionNode.hasLoadedIndices()) {
        	Logger.debug("Loading index names");
        	
            // The callback ignores errMsg and rebuilds from the cached names.
            List<String> indexNames = connection.getIndexNames(collectionNode.getParent().getName(), collectionNode.getName(), (errMsg) -> {
                display.asyncExec(() -> {
                	collectionNode.clear();
                	List<String> idxNames = connection.getIndexNames(collectionNode.getParent().getName(), collectionNode.getName());
                	if (idxNames != null) {
                		for (String indexName : idxNames) {
                			new t3.utils.connectiontreemodel.IndexNode(indexName, collectionNode);
                		}
                	}
                	
                    tv.refresh(collectionNode, true);
                });
                
                return null;
            });
            
            if (indexNames != null) {
                collectionNode.clear();
                for (String indexName : indexNames) {
                    new IndexNode(indexName, collectionNode);
                }
            }
        }
        
        return collectionNode.getIndices().toArray();
    }
    
    @Override public Object getParent(Object element) {
        if (element instanceof DNode) {
            return ((DNode)element).getParent();
        }
        
        return null;
    }

    /**
     * Must agree with getChildren: collections count only while showIndexes is on, and a replica
     * set always shows an expander.
     */
    @Override public boolean hasChildren(Object element) {
        if (element instanceof ConnectionNode) {
            return ((ConnectionNode)element).getDatabases().size() > 0;
        }
        else if (element instanceof DatabaseNode) {
            return ((DatabaseNode)element).getCollections().length > 0;
        }
        else if (showIndexes && (element instanceof CollectionNode)) {
            return ((CollectionNode)element).getIndices().size() > 0;
        }
        else if (element instanceof ReplicaSetNode) {
        	return true;
        }
        
        return false;
    }

    @Override public Object[] getElements(Object inputElement) {
        // Only a List input is supported; any other input gives no root elements.
        if (inputElement instanceof List) {
            try {
                @SuppressWarnings("rawtypes")
                List contList = (List) inputElement;
                Object[] array = contList.toArray();
                return array;
            }
            catch (ClassCastException ex) {
                return new Object[0];
            }
        }
        
        return new Object[0];
    }

    @Override public void dispose() {
    }

    @Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

	public void selectDatabase(Connection connection, String database) {
		DatabaseNode sel = null;
		
		for (TreeItem item : tv.getTree().getItems()) {
			if (item.getData() instanceof ConnectionNode) {
				// Compared by reference; if several top-level items share the connection, the last
				// match wins.
				if (((ConnectionNode) item.getData()).getConnection() == connection) {
					for (DatabaseNode databaseNode : ((ConnectionNode) item.getData()).getDatabases()) {
						if (databaseNode.getName().equals(database)) {
							sel = databaseNode;
							break;
						}
					}
					
				}
			}
		}
		
		if (sel != null) {
			// Passing true also scrolls the node into view.
			tv.setSelection(new StructuredSelection(sel), true);
		}
	}

	public void selectCollection(Connection connection, String database, String collection) {
		CollectionNode sel = null;
		
		for (TreeItem item : tv.getTree().getItems()) {
			if (item.getData() instanceof ConnectionNode) {
				if (((ConnectionNode) item.getData()).getConnection() == connection) {
					for (DatabaseNode databaseNode : ((ConnectionNode) item.getData()).getDatabases()) {
						if (databaseNode.getName().equals(database)) {
							// Expanding makes the viewer call getChildren, which may start the
							// lazy load; collections that arrive later through the callback are
							// not found by this loop.
							tv.setExpandedState(databaseNode, true);
							
							for (CollectionNode collectionNode : databaseNode.getCollections()) {
								if (collectionNode.getName().equals(collection)) {
									sel = collectionNode;
									break;
								}
							}
							
						}
					}
					
				}
			}
		}
		
		if (sel != null) {
			tv.setSelection(new StructuredSelection(sel), true);
		}
	}
}
