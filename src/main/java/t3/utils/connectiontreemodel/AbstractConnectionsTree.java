/*
 * Builds an SWT tree with a JFace viewer for connection nodes, wiring in a
 * ConnectionTreeContentProvider, a label provider with stats, a pop-up menu and a focus flag. The
 * content provider is created once and shared, so a previous selection set here is kept there
 * until a matching collection loads. The two refresh methods act on the first selected tree item.
 * Each asks that node's Connection to reload names and passes a callback that moves back to the
 * display thread with asyncExec. That callback then rebuilds the node's children and refreshes
 * only that subtree.
 */
package t3.utils.connectiontreemodel;

import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

public abstract class AbstractConnectionsTree {
	protected Tree connTree;
	protected TreeViewer connTreeViewer;
	
	protected final Menu connTreeMenu;
	protected final ConnectionTreeContentProvider connTreeContents;
	
	/**
	 * Updated only by the focus listener added in the constructor.
	 */
	protected boolean hasFocus = false;
	
	public AbstractConnectionsTree(Composite parent) {
		// getTreeStyle runs from this constructor, before any subclass fields are set, so an
		// override must not depend on them.
		connTree = new Tree(parent, getTreeStyle());
		
		connTreeViewer = new TreeViewer(connTree);
		
		// The provider gets the viewer and display so its load callbacks can refresh nodes on the
		// UI thread.
		connTreeContents = new ConnectionTreeContentProvider(connTreeViewer, connTree.getDisplay());
		connTreeViewer.setContentProvider(connTreeContents);
		
		
		ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProviderWithStats();
		connTreeViewer.setLabelProvider(labelProvider);
		
		// Level 2 expands the top-level connection nodes one level, so their children show without
		// a click.
		connTreeViewer.setAutoExpandLevel(2);
		// Needed for the label provider's per-element tooltips to appear.
		ColumnViewerToolTipSupport.enableFor(connTreeViewer);
		
		connTreeMenu = new Menu(connTree.getShell(), SWT.POP_UP);
		connTree.setMenu(connTreeMenu);
		connTreeMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// Called on every show, so the subclass can build items for the current selection.
				fillPopupMenu();
			}
		});
		
		connTree.addFocusListener(new FocusAdapter() {
			@Override public void focusGained(FocusEvent e) {
				hasFocus = true;
			}
			
			@Override public void focusLost(FocusEvent e) {
				hasFocus = false;
			}
		});
	}
	
	public boolean hasFocus() {
		return hasFocus;
	}
	
	protected int getTreeStyle() {
		return SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
	}
	
	protected abstract void fillPopupMenu();
	
	/**
	 * Stored as a dotted path that the content provider checks when a database's collections
	 * finish loading.
	 */
	public void setPreviousSelection(String databaseName, String collectionName) {
		connTreeContents.setPreviousSelection(databaseName, collectionName);
	}
	
	public void refreshDatabase() {
		final TreeItem[] sel = connTree.getSelection();
		// Only the first selected item is used; an empty selection or a node that is not a
		// database does nothing.
		if (sel == null || sel.length == 0) {
			return;
		}
		
		final Display display = connTree.getDisplay();
		
		if (sel[0].getData() instanceof DatabaseNode) {
			final DatabaseNode databaseNode = (DatabaseNode)sel[0].getData();
			Connection connection = databaseNode.getParent().getConnection();
			connection.refreshCollectionNames(databaseNode.getName(), (errMsg) -> {
				// The callback may run on another thread, so tree and viewer changes are moved
				// onto the display thread.
				display.asyncExec(() -> {
					if (!Strings.isNullOrEmpty(errMsg)) {
						// On error the children are replaced by one placeholder; the
						// CollectionNode constructor adds itself to its parent, so creating it is
						// enough.
						databaseNode.clear();
						CollectionNode placeholder = new t3.utils.connectiontreemodel.CollectionNode("Couldn't load!", databaseNode);
						placeholder.setIsPlaceholder(true);
						
						connTreeViewer.refresh(databaseNode, true);
					}
					else {
						databaseNode.populateCollections();
						connTreeViewer.refresh(databaseNode, true);
					}
				});
				
				// The callback's return value is null.
				return null;
			});
		}
	}

	public void refreshCollection() {
		final TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		
		final Display display = connTree.getDisplay();
		
		if (sel[0].getData() instanceof CollectionNode) {
			final CollectionNode collectionNode = (CollectionNode)sel[0].getData();
			// Placeholders such as "Couldn't load!" have no real collection to reload.
			if (collectionNode.isPlaceholder()) {
				return;
			}
			
			// Walks collection to database to connection node.
			final Connection connection = collectionNode.getParent().getParent().getConnection();
			connection.refreshIndexNames(collectionNode.getDatabaseName(), collectionNode.getName(), (errMsg) -> { 
				display.asyncExec(() -> {
					// Cleared before both branches, so on error the placeholder is the only child.
					collectionNode.clear();
					
					if (!Strings.isNullOrEmpty(errMsg)) {
						IndexNode placeholder = new t3.utils.connectiontreemodel.IndexNode("Couldn't load!", collectionNode);
						placeholder.setIsPlaceholder(true);
						
						connTreeViewer.refresh(collectionNode, true);
					}
					else {
						List<String> indexNames = connection.getIndexNames(collectionNode.getDatabaseName(), collectionNode.getName());
						// If no names are cached, the collection stays empty and the viewer is not
						// refreshed.
						if (null == indexNames) {
							return;
						}
						
						for (String indexName : indexNames) {
							new t3.utils.connectiontreemodel.IndexNode(indexName, collectionNode);
						}
						
						connTreeViewer.refresh(collectionNode, true);
					}
				});
				
				return null;
			});
		}
	}
	
	public ConnectionInfo getConnectionInfo(Object selectionData) {
		// Any DNode gives its connection's info; other objects give null.
		if (selectionData instanceof DNode) {
			return ((DNode)selectionData).getConnection().getConnectionInfo();
		}
		
		return null;
	}
	
	public TreeViewer getConnTreeViewer() {
		return connTreeViewer;
	}
	
	public Tree getConnTree() {
		return connTree;
	}
}
