/*
 * Lets the user pick a source collection in a wizard page. A button opens the connection manager's
 * dialog, and the chosen connection is shown as a tree of its contents. Selecting a collection
 * node records its parent's name as the database and its own name as the collection, then marks
 * the page complete. Selecting anything else marks the page incomplete. The page keeps the open
 * source connection until closeSourceConnection releases it, and picking another connection closes
 * the previous one first.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.ConnectionTreeLabelProvider;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

final class ImportCollectionPage extends WizardPage {

	private final ConnectionManager connectionManager;
	/**
	 * Holds the currently open source connection; it is replaced, after the old one is closed,
	 * each time the user connects again.
	 */
	private Connection sourceConnection;

	// the results
	private String sourceDatabase = "";
	/**
	 * Empty until a collection is selected; selecting a non-collection node afterwards marks the
	 * page incomplete but keeps the last values.
	 */
	private String sourceCollection = "";

	/**
	 * Create the wizard page.
	 */
	public ImportCollectionPage(ConnectionManager connectionManager) {
		super("Collection Options");
		this.connectionManager = connectionManager;
		setTitle("Choose Import Source");
	}

	/**
	 * Create contents of the wizard page.
	 */
	@Override
	public void createControl(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).minSize(600, 175).create());
		// Two columns: the label and the connect button share the first row, and the tree spans
		// both below.
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

		final Label lblTargetCollection = new Label(container, SWT.NONE);
		lblTargetCollection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		lblTargetCollection.setText("Select Source Collection:");

		final Button btnSelectConnection = new Button(container, SWT.PUSH);
		btnSelectConnection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
		btnSelectConnection.setText("Connect to source ...");

		// ---------------- Source collection tree ---------------- //

		final Tree connTree = new Tree(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		connTree.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).create());

		final TreeViewer connTreeViewer = new TreeViewer(connTree);
		ConnectionTreeContentProvider connTreeContents = new ConnectionTreeContentProvider(connTreeViewer, connTree.getDisplay());
		connTreeViewer.setContentProvider(connTreeContents);
		ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
		connTreeViewer.setLabelProvider(labelProvider);
		// Expands two levels, so the connection node and its immediate children show without
		// clicks.
		connTreeViewer.setAutoExpandLevel(2);

		btnSelectConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Connection connection = connectionManager.show(getShell());
				// A null result leaves the current connection and tree untouched.
				if (connection != null) {
					// The old connection is closed before it is replaced; on the first pick,
					// sourceConnection is still null here.
					connectionManager.closeConnection(sourceConnection);
					sourceConnection = connection;
					populateCollectionTree(connTreeViewer, connection);
				}
			}
		});

		// Rebuilds the tree when a connection is already held as the control is created.
		if (sourceConnection != null) {
			populateCollectionTree(connTreeViewer, sourceConnection);
		}

		connTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selection = connTree.getSelection();

				if (selection == null || selection.length == 0) {
					setPageComplete(false);
					return;
				}

				Object selData = selection[0].getData();

				// For a collection "orders" under database "shop", this records "shop" and
				// "orders".
				if (selData instanceof CollectionNode) {
					sourceDatabase = ((CollectionNode) selData).getParent().getName();
					sourceCollection = ((CollectionNode) selData).getName();

					setPageComplete(true);
				} else {
					setPageComplete(false);
				}
			}
		});

		setControl(container);
		// The page cannot advance until a collection is selected.
		setPageComplete(false);
	}

	public String getSourceCollection() {
		return this.sourceCollection;
	}

	public String getSourceDatabase() {
		return this.sourceDatabase;
	}

	public Connection getSourceConnection() {
		return this.sourceConnection;
	}

	public void closeSourceConnection() {
		// Repeated calls are harmless, because the field is nulled after closing.
		if (sourceConnection == null) {
			return;
		}

		Logger.debug("Closing source connection");
		connectionManager.closeConnection(sourceConnection);
		sourceConnection = null;
	}

	private void populateCollectionTree(TreeViewer treeViewer, Connection connection) {
		ConnectionNode newItem = new ConnectionNode(connection);
		List<ConnectionNode> treeInput = new ArrayList<>();
		treeInput.add(newItem);
		// The input is a one-element list wrapping the connection, and setting it replaces any
		// previous tree.
		treeViewer.setInput(treeInput);
	}

}
