package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Composite containing the Docs tree view and allowing to switch between views.
 */
public class DocsView extends Composite{

	// Holds the tree, table and JSON views
	protected Composite viewStack = null;

	/**
	 * topControl of this layout decides which of the three views is visible, and every
	 * is...ViewActive() test compares against it.
	 */
	protected StackLayout viewStackLayout = null;

	protected DBValueConverter valueConverter;

	protected CellEditorProvider cellEditorProvider;
	
	/**
	 * Callback that receives all user actions of the three views; it is passed into the views when
	 * they are created, so calling setController afterwards does not reach views that already
	 * exist.
	 */
	protected ActionHandler controller;

	protected DocsTableViewComparator colComparator;

	// Stores docs to allow switching between views (especially to JSON view)
	protected DocsContainer docsContainer = null;
	
	protected DocsTreeView treeView;

	protected DocsTableView tableView;

	protected DocsJsonView jsonView;
	
	protected FocusListener focusListener = null;

	// store possible states of menu items in a class to be able to write determineMenuItemStates() methods.
	public static class MenuItemStates {
		public boolean mnCollectionRefresh = false;
		public boolean mnCollectionAddDoc = false;
		public boolean mnCollectionRefreshDoc = false;
		public boolean mnCollectionEditJSON = false;
		public boolean mnCollectionDeleteDoc = false;
		
		public boolean mnCollectionAddKey = false;
		public boolean mnCollectionAddColumn = false;
		public boolean mnCollectionAddElement = false;
		public boolean mnCollectionRemoveField = false;
		public boolean mnCollectionRemoveElement = false;
		public boolean mnCollectionRemoveMultiple = false;
		public boolean mnCollectionRenameKey = false;

		public boolean mnCollectionEditValue = false;
		public boolean mnCollectionAddNewValue = false;
		public boolean mnCollectionStepInto = false;
		public boolean mnCollectionStepIntoIndividually = false;
		public boolean mnCollectionStepOut = false;
		public boolean mnCollectionCopyValue = false;
		public boolean mnCollectionCopyMultiple = false;
		public boolean mnCollectionFind = false;
		public boolean mnCollectionExportDocs = false;
		public boolean mnCollectionFollowId = false;
		
		public boolean mnExpand = false;
		public boolean mnExpandRecursive = false;
		public boolean mnCollapse = false;
		
		public boolean mnSyncDocumentToTarget = false;
		public boolean mnSyncDocumentFromTarget = false;
		public boolean mnSyncDocumentToSource = false;
		public boolean mnSyncDocumentFromSource = false;
		
		public boolean mnSyncFieldToTarget = false;
		public boolean mnSyncFieldFromTarget = false;
		public boolean mnSyncFieldToSource = false;
		public boolean mnSyncFieldFromSource = false;
		
		public boolean mnSyncAdditionalElementsToTarget = false;
		public boolean mnSyncAdditionalElementsFromTarget = false;
		public boolean mnSyncAdditionalElementsToSource = false;
		public boolean mnSyncAdditionalElementsFromSource = false;
		
		public boolean mnSyncSelectedToTarget = false;
		public boolean mnSyncSelectedToSource = false;
		
		/* enabled by default */
		public boolean mnUpdateRemoveDialog = true;
		
		public boolean mnPasteDocument = true;
		public boolean mnAddDocument = true;
	}

	/** Actions required by the DocsView, to be implemented by the caller. */
	public interface ActionHandler {
		/* actions initiated by performing a click on [+] left of the name or using the context menu */
		void expandDocument(Document doc, TreeViewer viewer);
		void expandObject(ObjectField obj, TreeViewer viewer);
		void expandArray(ArrayField arr, TreeViewer viewer);

		/* actions initiated by clicking [-] left of the tree item name */
		void collapseDocument(Document doc, TreeViewer viewer);
		void collapseObject(ObjectField objField, TreeViewer viewer);
		void collapseArray(ArrayField arrField, TreeViewer viewer);

		/* update values */
		void addNewValue(Field selParent, List<Field> siblings, int insertIndex, String key, FieldType type, Object value, MultiWriteOption writeOption);
		void updateFieldValue(Field selField, FieldType type, Object value);
		void updateFieldName(Field selField, String newName);

		void refresh();
		void refreshDocument();
		
		default void toggleQueryBuilder() {};
		
		void addDocument();
		void deleteDocument();
		
		void addKey();
		void renameKey();
		void removeField();
		void removeMultipleItems();
		
		void copySelectionToClipboard(CopyFormat copyFormat);
		void copyDocumentsToClipboard();

		void pasteDocuments();

		void editValue();
		default void showUpdateDialog(boolean preselectQuery) {};
		default void showRemoveDialog(boolean preselectQuery) {};
		void editDocumentJson();
		default void editDocumentJson(int selStart, int selEnd) {editDocumentJson();};

		void addNewValue();
		void addElementInTableView();
		void addTableColumn();

		void selectionChanged();

		boolean activateTreeView();
		boolean activateTableView();
		boolean activateJsonView();
	}

	/**
	 * Constructor which stores the collaborators; the views are created in init().
	 */
	public DocsView(Composite parent, ActionHandler controller, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, DocsTableViewComparator colComparator) {
		// Only the collaborators are stored here; no child widget exists until init() is called,
		// so the view methods must not be used before then.
		super(parent, SWT.NONE);

		this.controller = controller;
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
		this.colComparator = colComparator;
	}

	/**
	 * Initialize the DocsView, must be called after construction and other initialization dependencies.
	 * 
	 * @param allowMultiSelection - allow the user to select fields and items in an array
	 * @param initView - initial view that should be shown
	 */
	public void init(boolean allowMultiSelection, AppProperties.CollectionView initView) {
		setLayout(DpiGridLayoutFactory
				.swtDefaults()
				.numColumns(1)
				.equalWidth(false)
				.spacing(0, 0)
				.margins(0, 0)
				.extendedMargins(0, 0, 0, 0)
				.create());

		/*******************************************************************/
		/* Create the view stack */
		/*******************************************************************/

		viewStack = new Composite(this, SWT.NONE);
		// The view stack fills the single grid cell and grabs the extra space in both directions,
		// so the active view gets all of the area.
		viewStack.setLayoutData(DpiGridDataFactory
				.swtDefaults()
				// FILL the composite
				.align(SWT.FILL, SWT.FILL)
				// take as much place as possible
				.span(1, 1)
				.grab(true, true)
				.create());

		viewStackLayout = new StackLayout();
		viewStack.setLayout(viewStackLayout);

		/* create Views */
		treeView = createTreeView(viewStack, allowMultiSelection);
		
		tableView = createTableView(viewStack, allowMultiSelection);
		
		jsonView = createJsonView(viewStack);

		// Any other value of initView, including the tree view value, falls back to the tree view.
		switch (initView) {
		case TABLE_VIEW: viewStackLayout.topControl = tableView; break;
		case JSON_VIEW: viewStackLayout.topControl = jsonView; break;
		default: viewStackLayout.topControl = treeView; break;
		}
	}

	public void init(boolean allowMultiSelection, AppProperties.CollectionView initView, boolean isAlphaSortOrder, ExportFormat jsonViewFormat) {
		// The basic init must run first, because the views that are configured below are only
		// created there.
		init(allowMultiSelection, initView);
		
		// set sorting of tree and table
		treeView.setSortKeys(isAlphaSortOrder);
		tableView.setColsAlphabeticallyOrdered(isAlphaSortOrder);
		
		jsonView.setJsonFormat(jsonViewFormat);
		Logger.debug("init with " + jsonViewFormat);
	}

	/**
	 * Initialize the DocsView, must be called after construction and other initialization dependencies.
	 * 
	 * @param allowMultiSelection - allow the user to select fields and items in an array
	 */
	public void init(boolean allowMultiSelection) {
		init(allowMultiSelection, AppProperties.CollectionView.TREE_VIEW);
	}

	/**
	 * Initialize the DocsView, must be called after construction and other initialization dependencies.
	 * 
	 * Sets single selection mode.
	 */
	public void init() {
		init(false);
	}

	// view creation; override these to use other views than the default here
	protected DocsTreeView createTreeView(Composite viewOwner, boolean allowMultipleSelection) {
		// The field is assigned here as well as by the caller in init(), so a subclass override
		// should return the view it creates.
		treeView = new DocsTreeView(viewOwner, controller, valueConverter, cellEditorProvider, allowMultipleSelection);
		return treeView;
	}

	protected DocsTableView createTableView(Composite viewOwner, boolean allowMultipleSelection) {
		tableView = new DocsTableView(viewOwner, controller, valueConverter, cellEditorProvider, allowMultipleSelection, colComparator);
		return tableView;
	}

	protected DocsJsonView createJsonView(Composite viewOwner) {
		// Unlike the tree and table views, this view is not stored here; the caller in init()
		// assigns it.
		return new DocsJsonView(viewOwner, SWT.NONE, controller, valueConverter);
	}

	/* GETTERS / SETTERS */
	
	public ActionHandler getController() {
		return controller;
	}

	public void setController(ActionHandler controller) {
		this.controller = controller;
	}
	
	/**
	 * @return the docsContainer
	 */
	public DocsContainer getDocsContainer() {
		return docsContainer;
	}
	
	/* REGISTRATIONS */
	
	public void registerFocusListener(FocusListener listener) {
		// The listener is stored and also passed to all three views, so it receives focus events
		// from whichever view is visible.
		focusListener = listener;
		treeView.registerFocusListener(listener);
		tableView.registerFocusListener(listener);
		jsonView.registerFocusListener(listener);
	}
	
	/* TREEVIEW OPERATIONS */
	
	public void showDocuments(DocsContainer docs) {
		// The container is kept so that the JSON view can be filled later, when it is activated.
		this.docsContainer = docs;
		
		// docs must contain at least one document, because document 0 is read right after it is
		// stored.
		treeView.showDocuments(docs);
		
		// an array document is shown by its content in the table view
		if (docsContainer.getDocument(0) instanceof ArrayDocument)
			tableView.showArrayDocument((ArrayDocument) docsContainer.getDocument(0));
		else
			tableView.showDocuments(docs);
		
		// the JSON view is only filled while it is visible
		if (isJsonViewActive())
			jsonView.showDocuments(docs, false);
	}
	
	/* VIEW GETTERS */
	
	public DocsTreeView getDocsTreeView() {
		return treeView;
	}
	
	public DocsTableView getDocsTableView() {
		return tableView;
	}
	
	public DocsJsonView getDocsJsonView() {
		return jsonView;
	}
	
	/* VIEW OPERATIONS */
	
	public boolean isTreeViewActive() {
		// A disposed view never counts as active, so the selection and menu helpers below return
		// empty defaults during teardown.
		if (treeView.isDisposed()) return false;
		return viewStackLayout.topControl == treeView;
	}

	public boolean isTableViewActive() {
		if (tableView.isDisposed()) return false;
		return viewStackLayout.topControl == tableView;
	}

	public boolean isJsonViewActive() {
		if (jsonView.isDisposed()) return false;
		return viewStackLayout.topControl == jsonView;
	}
	
	public void activateTreeView() {
		if (isTreeViewActive()) 
			return;
		// The tree gets the keyboard focus first and is then laid out; the controller is notified
		// last so that it sees the new active view.
		viewStackLayout.topControl = treeView;
		treeView.getTree().setFocus();
		viewStack.layout(true);
		controller.selectionChanged();
	}

	public void activateTableView() {
		if (isTableViewActive()) 
			return;
		viewStackLayout.topControl = tableView;
		viewStack.layout(true);
		controller.selectionChanged();
	}

	public void activateJsonView() {
		if (isJsonViewActive()) 
			return;
		// The JSON view is filled from the stored container before it becomes visible, because
		// showDocuments and the other update methods skip it while it is hidden; docsContainer
		// must already be set.
		jsonView.showDocuments(docsContainer, true);
		viewStackLayout.topControl = jsonView;
		viewStack.layout(true);			
		controller.selectionChanged();
	}

	/* SINGLE DOCUMENT OPERATIONS */
	
	/**
	 * @param doc - the old document
	 * @param refreshedDoc - the refreshed document
	 */
	public void refreshDocument(Document doc, Document refreshedDoc) {
		int index = docsContainer.getDocumentIndex(doc);
		// A document that is no longer in the container cannot be replaced, so an error dialog is
		// shown and no view is changed.
		if (index < 0) {MessageDialog.openError(this.getShell(), "Refresh error", "Failed to refresh document"); return;}
		Logger.debug("Replacing document at " + index);
		// The container is updated before the views, which read the new document from it; the JSON
		// view is only refreshed while it is visible.
		docsContainer.replaceDocument(index, refreshedDoc);
		treeView.documentRefreshed(doc, refreshedDoc);
		tableView.documentRefreshed(refreshedDoc);
		if (isJsonViewActive())
			jsonView.documentRefreshed(docsContainer, refreshedDoc);
	}
	
	/**
	 * Asks the tree and table view to update the field with the latest value set.
	 * 
	 * @param field - the updated field
	 */
	public void updateField(Field field)  {
		treeView.updateField(field);
		tableView.updateField(field);
		// the JSON view is not updated here
	}
	
	/**
	 * Notifies the tree and table view that a field has changed.
	 * 
	 * @param field - the changed field
	 * @param changeType - the kind of change
	 */
	public void fieldChanged(Field field, DocsViewControllerCallback.FieldChangeType changeType) {
		treeView.refreshField(field);
		tableView.refreshField(field, changeType);
	}
	
	
	/* DOCS CONTAINER OPERATIONS */
	
	public void docsContainerChanged(Document focus) {
		// When the JSON view is visible it is rebuilt from the whole container; focus may be null,
		// in which case nothing is revealed.
		treeView.docsContainerChanged(focus);
		tableView.docsContainerChanged(focus);
		if (isJsonViewActive()) {
			jsonView.showDocuments(docsContainer, true);
			if (focus != null)
				jsonView.revealDocument(focus);
		}
	}

	/* SELECTION OPERATIONS */
	
	public Field getSelectedField() {
		if (isTreeViewActive()) 
			return treeView.getSelectedField();
		if (isTableViewActive()) 
			return tableView.getSelectedField();
		return null;
	}
	
	/**
	 * Unlike getSelectedField, this also covers the JSON view, where the selected object is the
	 * whole selected document.
	 */
	public Field getSelectedObject() {
		if (isTreeViewActive()) 
			return treeView.getSelectedField();
		if (isTableViewActive()) 
			return tableView.getSelectedObject();
		if (isJsonViewActive()) 
			return jsonView.getSelectedDocument();
		return null;
	}
	
	public Document getSelectedDocument() {
		// the JSON view selects whole documents instead of single fields
		if (isJsonViewActive())
			return jsonView.getSelectedDocument();
		// If no field is selected, or no view is active, the result is null.
		Field selField = getSelectedField();
		return selField!=null?selField.getDocRoot():null;
	}
	
	public List<Document> getSelectedDocuments() {
		if (isTreeViewActive()) 
			return treeView.getSelectedDocuments();
		if (isTableViewActive()) 
			return tableView.getSelectedDocuments();
		if (isJsonViewActive())
			return jsonView.getSelectedDocuments();
		// A new empty list is returned when no view is active, so callers never receive null.
		return new ArrayList<Document>();
	}
	
	public List<Field> getSelectedFields() {
		if (isTreeViewActive()) 
			return treeView.getSelectedFields();
		if (isTableViewActive()) 
			return tableView.getSelectedFields();
		if (isJsonViewActive())
			return jsonView.getSelectedFields();
		return new ArrayList<Field>();
	}
	
	public int getSelectionCount() {
		if (isTreeViewActive())
			return treeView.getSelectionCount();
		if (isTableViewActive())
			return tableView.getSelectionCount();
		if (isJsonViewActive())
			return jsonView.getSelectionCount();
		return 0;
	}

	public MenuItemStates determineMenuItemStates() {
		MenuItemStates states;

		if (isTreeViewActive()) 
			states = treeView.determineMenuItemStates();
		else if (isTableViewActive()) 
			states = tableView.determineMenuItemStates();
		else if (isJsonViewActive()) 
			states = jsonView.determineMenuItemStates();
		else
			states = new MenuItemStates();

		return states;
	}
	
	/**
	 * Set selection in currently active view; the JSON view can't reveal a single field.
	 * @param field - the field to select
	 */
	public void setSelection(Field field) {
		if (isTreeViewActive()) {
			treeView.setSelection(field);
		}
		else if (isTableViewActive())
			tableView.setSelection(field);
	}
	
	public void setSelection(Field root, List<Field> fieldList) {
		// Only the tree view can select a list of fields; the other views fall back to selecting
		// just the root.
		if (isTreeViewActive())
			treeView.setSelection(root, fieldList);
		else
			setSelection(root);
	}

	/* GRAPHICAL USER INTERFACE STATE FUNCTIONS */
	
	/** 
	 * Resets the table view for a new collection.
	 * @param newCollectionName - name of the new collection
	 */
	public void resetCollection(String newCollectionName) {
		tableView.resetCollection(newCollectionName);
	}
	
	/**
	 * @return true if fully initialized and ready to show a collection
	 */
	public boolean isReady() {
		// The whole view is only ready once all three child views report ready.
		return treeView.isReady() && tableView.isReady() && jsonView.isReady();
	}

	/**
	 * Forces the view to gain focus by giving focus to the currently active view.
	 */
	public void focus() {
		if (isTreeViewActive()) {
			// The widget inside the active view may already be null or disposed, so focus is only
			// set when it still exists.
			if (!SwtUtils.isNullOrDisposed(treeView.getTree()))
				treeView.getTree().setFocus();
		}
		else if (isTableViewActive()) {
			if (!SwtUtils.isNullOrDisposed(tableView.getTable()))
				tableView.getTable().setFocus();
		}
		else if (isJsonViewActive()) {
			if (!SwtUtils.isNullOrDisposed(jsonView.getJsonEditor()))
				jsonView.getJsonEditor().setFocus();
		}
	}
}
