/*
 * Wizard page where the user picks the collection that exported documents are written into, and
 * how clashing documents are handled. createControl builds a mode combo, a connect button, a
 * collection toolbar and a connection tree. Choosing a connection replaces the tree's input.
 * Selecting a collection node records its database and collection names and marks the page
 * complete. Collections created on this page are tracked in addedCollections, and only those can
 * be renamed or removed, from the toolbar or the popup menu. handleNext copies the choices into
 * the shared ExportOptions, and the target connection stays open until it is replaced or
 * closeTargetConnection runs.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.ConnectionTreeLabelProvider;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ExportCollectionsPage extends WizardPage  {
	/**
	 * Nodes created through addNewCollection, removed again by dropCollection; membership alone
	 * decides whether rename and drop are offered, so collections loaded from the server cannot be
	 * renamed or removed here.
	 */
	private final Set<CollectionNode> addedCollections = new HashSet<>();
	private final ExportOptions options;
	private final ConnectionManager connectionManager;

	/**
	 * Starts from the options' mode and is changed by the combo, but reaches the options only in
	 * handleNext.
	 */
	private DocumentInsertionMode documentInsertionMode;

	private ToolItem tbitNewCollection;
	private ToolItem tbitRenameCollection;
	private ToolItem tbitDropCollection;
	/**
	 * Null until the user connects; this page closes it through connectionManager when another
	 * connection replaces it or when closeTargetConnection runs.
	 */
	private Connection targetConnection;
	private Composite container;
	/**
	 * Both set whenever a collection node becomes selected and null before that, so handleNext
	 * passes nulls if no collection was ever chosen.
	 */
	private String targetDatabase;
	/**
	 * Keeps its previous value when a chosen connection reports no connection info.
	 */
	private String targetConnectionInfo = "";
	private String targetCollection;

	public ExportCollectionsPage(ExportOptions options, ConnectionManager connectionManager) {
		super("Choose Target");
		this.options = options;
		this.connectionManager = connectionManager;
		
		documentInsertionMode = options.getDocumentInsertionMode();
		
		setTitle("Choose export target");
	}

	/**
	 * Create contents of the wizard.
	 *
	 * @param parent the parent
	 */
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		
		container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(10, 10).spacing(75, 5).create());
		
		Composite containerCollection = new Composite(container, SWT.NONE);
		GridData gd_containerCollection = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 1).create();
		containerCollection.setLayoutData(gd_containerCollection);
		containerCollection.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).extendedMargins(0, 0, 0, 0).equalWidth(false).create());

		Label lblHandleId = new Label(containerCollection, SWT.NONE);
		lblHandleId.setText("Export Mode: ");
		GridData gd_lblHandleId = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create();
		lblHandleId.setLayoutData(gd_lblHandleId);

		Combo handleIdOptions = new Combo(containerCollection, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		GridData gd_handleIdoptions = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create();
		handleIdOptions.setLayoutData(gd_handleIdoptions);
		// Items are added in the same order as the indexes used by the preset switch below and by
		// the selection listener, so reordering them means changing all three.
		handleIdOptions.add(DocumentInsertionMode.OVERWRITE_EXISTING.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.SKIP.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.ABORT.toLongDescription());
		// Presets the combo from the current mode, for example SKIP selects index 3; a mode
		// without a case leaves nothing selected.
		switch (documentInsertionMode) {
		case OVERWRITE_EXISTING:
			handleIdOptions.select(0);
			break;
		case ALWAYS_INSERT_WITH_NEW_ID:
			handleIdOptions.select(1);
			break;
		case INSERT_WITH_NEW_ID_ON_CLASH:
			handleIdOptions.select(2);
			break;
		case SKIP:
			handleIdOptions.select(3);
			break;
		case ABORT:
			handleIdOptions.select(4);
			break;
		default:
			break;
		}
		handleIdOptions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the chosen index back to a mode, for example index 2 gives
				// INSERT_WITH_NEW_ID_ON_CLASH; an index outside 0 to 4 keeps the previous mode.
				switch (handleIdOptions.getSelectionIndex()) {
				case 0: documentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING; break;
				case 1: documentInsertionMode = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID; break;
				case 2: documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH; break;
				case 3: documentInsertionMode = DocumentInsertionMode.SKIP; break;
				case 4: documentInsertionMode = DocumentInsertionMode.ABORT; break;
				default: break;
				}
			}
		});
		
		Composite target = new Composite(containerCollection, SWT.NONE);
		GridData gd_target = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(2, 1).create();
		target.setLayoutData(gd_target);
		target.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).extendedMargins(0, 0, 0, 0).equalWidth(false).create());
		
		Label lblTargetCollection = new Label(target, SWT.NONE);
		GridData gd_lblTargetCollection = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create();
		lblTargetCollection.setLayoutData(gd_lblTargetCollection);
		lblTargetCollection.setText("Select Target Collection:");
		
		Button btnSelectConnection = new Button(target, SWT.PUSH);
		GridData gd_btnSelectConnection = DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(true, false).create();
		btnSelectConnection.setLayoutData(gd_btnSelectConnection);
		btnSelectConnection.setText("Connect to target...");
		
		ToolBar collectionToolbar = new ToolBar(target, SWT.HORIZONTAL);
		GridData gd_collectionToolbar = DpiGridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).create();
		collectionToolbar.setLayoutData(gd_collectionToolbar);
		
		tbitNewCollection = new ToolItem(collectionToolbar, SWT.PUSH);
		tbitNewCollection.setToolTipText("Add new collection");
		tbitNewCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/new_collection_tz.png"));
		// All three tool items start disabled and are turned on only by enableCollectionToolbar
		// once the tree has a suitable selection.
		tbitNewCollection.setEnabled(false);
		
		tbitRenameCollection = new ToolItem(collectionToolbar, SWT.PUSH);
		tbitRenameCollection.setToolTipText("Rename collection");
		tbitRenameCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/rename_collection_tz.png"));
		tbitRenameCollection.setEnabled(false);
		
		tbitDropCollection = new ToolItem(collectionToolbar, SWT.PUSH);
		tbitDropCollection.setToolTipText("Remove collection");
		tbitDropCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/drop_collection_tz.png"));
		tbitDropCollection.setEnabled(false);
		
		Tree connTree = new Tree(containerCollection, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd_tree = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(2, 1).create();
		connTree.setLayoutData(gd_tree);
		
		TreeViewer connTreeViewer = new TreeViewer(connTree);
		ConnectionTreeContentProvider connTreeContents = new ConnectionTreeContentProvider(connTreeViewer, connTree.getDisplay());
		connTreeViewer.setContentProvider(connTreeContents);
		ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
		connTreeViewer.setLabelProvider(labelProvider);
		// Level 2 expands each connection node so its direct children are visible as soon as the
		// input is set.
		connTreeViewer.setAutoExpandLevel(2);
		
		// The menu starts empty and is rebuilt in menuShown on each opening, so its items always
		// match the current tree selection.
		Menu connTreeMenu = new Menu(getShell(), SWT.POP_UP);
		connTree.setMenu(connTreeMenu);
		
		connTreeMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				fillConnTreePopupMenu(connTree, connTreeViewer, connTreeMenu);
			}

		});
		btnSelectConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null result, meaning no connection was chosen, leaves the current target and
				// the tree as they are.
				Connection connection = connectionManager.show(getShell());
				if (connection != null) {
					// The previous target, which is null on the first connect, is closed before
					// the new one replaces it, so this page holds one open target at most.
					connectionManager.closeConnection(targetConnection);
					targetConnection = connection;
					if (connection.getConnectionInfo() != null) {
						targetConnectionInfo = connection.getShortString();
					}
					populateCollectionTree(connTreeViewer, connection);
				}
			}
		});
		if (targetConnection != null) {
			populateCollectionTree(connTreeViewer, targetConnection);
		}
		connTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// enableCollectionToolbar already records the target for a collection node; the
				// branches below also clear completeness when anything else, or nothing, is
				// selected.
				enableCollectionToolbar(connTree);
				TreeItem[] selection = connTree.getSelection();
				if (selection != null && selection.length != 0) {
					Object selData = selection[0].getData();
					if (selData instanceof CollectionNode) {
						CollectionNode collectionNode = (CollectionNode) selData;
						targetDatabase = collectionNode.getParent().getName();
						targetCollection = collectionNode.getName();
						// The page can only advance while a collection node is selected.
						ExportCollectionsPage.this.setPageComplete(true);
					} else {
						ExportCollectionsPage.this.setPageComplete(false);
					}
				} else {
					ExportCollectionsPage.this.setPageComplete(false);
				}
			}
		});
		tbitNewCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewCollection(connTree, connTreeViewer);
			}
		});
		tbitRenameCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				renameCollection(connTree, connTreeViewer);
			}
		});
		tbitDropCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dropCollection(connTree, connTreeViewer);
			}
		});
		
		setControl(container);
		// Starts incomplete because no collection is selected yet.
		setPageComplete(false);

		// Re-layout the page on a later run of the event loop.
		container.getDisplay().asyncExec(() -> container.getParent().layout(true, true));
	}

	/**
	 * Output updated options from this page.
	 */
	public void handleNext() {
		// Writes whatever was last selected, so it should run only after the page became complete.
		options.setCollection(targetCollection, targetDatabase, documentInsertionMode, targetConnectionInfo);
	}

	/**
	 * Replaces the whole tree with a one-element list holding a node for the given connection; the
	 * content provider supplies the databases and collections below it.
	 */
	private void populateCollectionTree(TreeViewer treeViewer, Connection connection) {
		ConnectionNode newItem = new ConnectionNode(connection);
		ArrayList<ConnectionNode> treeInput = new ArrayList<>();
		treeInput.add(newItem);
		treeViewer.setInput(treeInput);
	}

	private void fillConnTreePopupMenu(Tree connTree, TreeViewer treeViewer, Menu connTreeMenu) {
		// Old items are disposed first; without this every opening of the menu would append
		// another set.
		MenuItem[] items = connTreeMenu.getItems();
		for (MenuItem item : items) {
			item.dispose();
		}
		
		TreeItem[] sel = connTree.getSelection();
		// With nothing selected the menu is left empty and nothing is shown.
		if (sel == null || sel.length == 0) {
			return;
		}
		Object selData = sel[0].getData();
		// New Collection is offered on a database or on any collection, the latter adding to that
		// collection's database.
		if (selData instanceof DatabaseNode || selData instanceof CollectionNode) {
			MenuItem mnNewCollection = new MenuItem(connTreeMenu, SWT.NONE);
			mnNewCollection.setText("&New Collection");
			mnNewCollection.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addNewCollection(connTree,treeViewer);
				}
			});
			// Rename and Remove appear only for collections created on this page.
			if (selData instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode) selData;
				if (addedCollections.contains(collectionNode)) {
					MenuItem mnRenameCollection = new MenuItem(connTreeMenu, SWT.NONE);
					mnRenameCollection.setText("&Rename Collection");
					mnRenameCollection.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							renameCollection(connTree, treeViewer);
						}
					});
					MenuItem mnRemoveCollection = new MenuItem(connTreeMenu, SWT.NONE);
					mnRemoveCollection.setText("&Remove Collection");
					mnRemoveCollection.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							dropCollection(connTree, treeViewer);
						}
					});
				}
			}
		}
	}

	/**
	 * Finds the database from the selected database node or from a selected collection's parent,
	 * asks for a name, and builds a new CollectionNode under that database flagged as new. The
	 * viewer is refreshed and the node selected, then recorded in addedCollections. Because a
	 * programmatic setSelection does not fire the tree's widget selection listener,
	 * enableCollectionToolbar is called directly to update the toolbar, the target names and the
	 * page completion.
	 */
	private void addNewCollection(Tree connTree, TreeViewer treeViewer) {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		Object selData = sel[0].getData();
		if (selData instanceof DatabaseNode || selData instanceof CollectionNode) {
			DatabaseNode databaseNode;
			if (selData instanceof DatabaseNode) {
				databaseNode = (DatabaseNode) selData;
			} else {
				databaseNode = ((CollectionNode) selData).getParent();
			}
			InputDialog dlg = new InputDialog(getShell(), "New Collection", "Collection Name", "", null);
			int res = dlg.open();
			if (res != InputDialog.OK) {
				return;
			}
			String collName = dlg.getValue();
			// A name the database already has, for example a second "users", shows a message and
			// creates nothing; the name gets no other check.
			if (databaseNode.getCollection(collName) != null) {
				MessageDialog.openInformation(getShell(), "Warning", "Collection name already exists");
				return;
			}
			CollectionNode newCollection = new CollectionNode(collName, databaseNode);
			newCollection.setNew(true);
			treeViewer.refresh(true);
			StructuredSelection selection = new StructuredSelection(newCollection);
			treeViewer.setSelection(selection, true);
			addedCollections.add(newCollection);
			enableCollectionToolbar(connTree);
		}
	}

	/**
	 * Besides switching tool items on and off, a collection selection also records the target
	 * database and collection and marks the page complete. This is why add, rename and drop call
	 * it after changing the selection. It never marks the page incomplete.
	 */
	private void enableCollectionToolbar(Tree connTree) {
		TreeItem[] selection = connTree.getSelection();
		if (selection == null || selection.length == 0) {
			tbitNewCollection.setEnabled(false);
			tbitRenameCollection.setEnabled(false);
			tbitDropCollection.setEnabled(false);
		} else {
			Object selData = selection[0].getData();
			if (selData instanceof CollectionNode) {
				CollectionNode collectionNode = (CollectionNode) selData;
				tbitNewCollection.setEnabled(true);
				targetDatabase = collectionNode.getParent().getName();
				targetCollection = collectionNode.getName();
				ExportCollectionsPage.this.setPageComplete(true);
				// Rename and drop are enabled only for collections this page created; new is
				// enabled for any collection or database.
				tbitRenameCollection.setEnabled(addedCollections.contains(collectionNode));
				tbitDropCollection.setEnabled(addedCollections.contains(collectionNode));
			} else if (selData instanceof DatabaseNode) {
				tbitNewCollection.setEnabled(true);
			} else {
				tbitNewCollection.setEnabled(false);
			}
		}
	}

	/**
	 * Detaches the selected collection node from its database in the tree model and refreshes the
	 * viewer. Only the tree model is changed. addedCollections forgets the node, and the toolbar
	 * is updated for whatever the tree selects afterwards.
	 */
	private void dropCollection(Tree connTree, TreeViewer treeViewer) {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		Object selData = sel[0].getData();
		if (selData instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode) selData;
			DatabaseNode parent = collectionNode.getParent();
			parent.removeCollection(collectionNode);
			treeViewer.refresh(true);
			addedCollections.remove(collectionNode);
			enableCollectionToolbar(connTree);
		}
	}

	/**
	 * Asks for a new name with the current one preset; cancelling leaves the node unchanged.
	 * Otherwise the node itself is renamed in place, so it keeps its place in addedCollections.
	 */
	private void renameCollection(Tree connTree, TreeViewer treeViewer) {
		TreeItem[] sel = connTree.getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		Object selData = sel[0].getData();
		if (selData instanceof CollectionNode) {
			CollectionNode collectionNode = (CollectionNode) selData;
			InputDialog dlg = new InputDialog(getShell(), "Rename Collection", "Collection Name", collectionNode.getName(), null);
			int res = dlg.open();
			if (res != InputDialog.OK) {
				return;
			}
			String collName = dlg.getValue();
			// The renamed node is selected again and the target fields are updated from it.
			collectionNode.setName(collName);
			treeViewer.refresh(true);
			StructuredSelection selection = new StructuredSelection(collectionNode);
			treeViewer.setSelection(selection, true);
			enableCollectionToolbar(connTree);
		}
	}

	/**
	 * Null until a connection is chosen and again after closeTargetConnection.
	 */
	public Connection getTargetConnection() {
		return targetConnection;
	}

	@Override
	public void setVisible(boolean visible) {
		// Each time the page is shown it becomes incomplete, so the user must select a collection
		// again even when returning to it.
		if (visible) {
			this.setPageComplete(false);
		}
		super.setVisible(visible);
	}

	/**
	 * Can be called repeatedly: after the first call the field is null and later calls return at
	 * once.
	 */
	public void closeTargetConnection() {
		if (targetConnection == null) {
			return;
		}
		Logger.debug("Closing target connection");
		connectionManager.closeConnection(targetConnection);
		targetConnection = null;
	}
}
