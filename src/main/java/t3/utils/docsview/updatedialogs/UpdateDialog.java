/*
 * Collects a query JSON, an update JSON and upsert/multi flags for updating documents. Callers
 * pass the search query, selection query, preselect mode and initial update JSON through setters
 * before opening. `createQueryTab` uses the preselect mode and selection query to build the
 * predefined-query combo, and `updateContents` loads the editors from the combo choice and the
 * stored update JSON. The Validate button checks both texts through the callback without closing.
 * `okPressed` copies the editor texts and checkbox states into result fields that the getters
 * return after the dialog closes.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.editors.json.JsonEditor;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Dialog helper to update documents, i.e.
 * 
 * db.collx.update(
	   <query>,
     <update>,
     {
       upsert: <boolean>,
       multi: <boolean>
     }
 * )
 * 
 */
public class UpdateDialog extends SmartSizeDialogBase {

	/** The tab folder */
	private TabFolder tabFolder;
	
	/** Used for JSON validation */
	private final JsonValidationCallback validationCallback;
	
	/** Editor control for JSON output in query tab */
	private JsonEditor jsonEditorQuery;
	
	/** Editor control for JSON output in update tab */
	private JsonEditor jsonEditorUpdate;
	
	/** Query preselection */
	public enum QueryPreselect { SEARCH_QUERY, ALL, SELECTION };
	
	/** Resulting JSON String in query tab */
	private String resultQueryJson = "{}";
	
	/** Resulting JSON String in update tab */
	private String resultUpdateJson = "{}";
	
	/** upsert flag */
	private boolean isUpsert = false;
	
	/** multi flag */
	private boolean isMulti = false;
	
	/** upsert button */
	private Button btnUpsert;
	
	/** multi button */
	private Button btnMulti;

	/** Query selection mode */
	private QueryPreselect preselect = QueryPreselect.SEARCH_QUERY;
	
	/** Current JSON for selected document */
	private String currSelectionQuery = "";
	
	/**
	 * Formatted search query from the collection view, loaded into the query editor when combo
	 * index 1 is chosen.
	 */
	private String currQuery = "";

	/** contained automatic selection combo*/
	private Combo comboQuerySelection;
	
	/**
	 * Constructor
	 */
	public UpdateDialog(Shell parentShell, final JsonValidationCallback validationCallback ) {
		super(parentShell);
		this.validationCallback = validationCallback;
		// The shell title is passed to the base class, which applies it when the shell is
		// configured.
		setShellText("Update Documents");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Lets the button bar stretch across the dialog so the spacer below can push the other
		// buttons to the right.
		final GridData buttonContainerGridData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,  false).create();
		parent.setLayoutData(buttonContainerGridData);
		
		// `NO_ID` is neither OK nor CANCEL, so the default JFace `buttonPressed` leaves the dialog
		// open; only this listener reacts, by running validation.
		final Button btnValidateJson = createButton(parent, IDialogConstants.NO_ID, "&Validate JSON", true);
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validateJson();
			}
		});
		
    // JFace `createButton` adds a layout column for each button, but this label is created
    // directly. The column count is raised by hand to keep all controls on one row, and unequal
    // widths let the spacer absorb the extra space.
    final Label spacer = new Label(parent, SWT.NONE);
    spacer.setLayoutData( DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,  false).create());
    GridLayout layout = ((GridLayout)parent.getLayout());
    layout.numColumns++;
    layout.makeColumnsEqualWidth = false;
	    
		createButton(parent, IDialogConstants.OK_ID, "&Update", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Reads the editors and checkboxes before `super.okPressed` closes the dialog and disposes
		// its widgets; after that, only these fields hold the results.
		this.resultQueryJson  = this.jsonEditorQuery.getDocument().get();
		this.resultUpdateJson = this.jsonEditorUpdate.getDocument().get();
		this.isUpsert = btnUpsert.getSelection();
		this.isMulti = btnMulti.getSelection();		
		super.okPressed();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The container
		Composite container = (Composite) super.createDialogArea(parent);
		// The minimum size keeps the two JSON editors usable when the dialog is shrunk.
		GridData containerGridData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  true).minSize(500, 350).create();
		container.setLayoutData(containerGridData);
		container.setLayout( DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create() );

		// Tab Folder
		tabFolder = new TabFolder (container, SWT.NONE);
	  tabFolder.setLayoutData( DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  true).create());
	  
	  // Query Tab
	  TabItem tabItemQuery = new TabItem (tabFolder, SWT.NONE);
	  tabItemQuery.setText("Query");
	  tabItemQuery.setControl( createQueryTab(tabFolder) );
	  
	  // Update Tab
	  TabItem tabItemUpdate = new TabItem (tabFolder, SWT.NONE);
	  tabItemUpdate.setText("Update");
	  tabItemUpdate.setControl( createUpdateTab(tabFolder) );
	  
	  // Bottom option controls
	  Composite optionsContainer = new Composite(container, SWT.NONE);
	  optionsContainer.setLayoutData( DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false,  false).create() );
	  optionsContainer.setLayout( Components.zeroMarginGridLayout(7) );
	  btnUpsert = new Button(optionsContainer, SWT.CHECK);
	  btnUpsert.setText("Upsert");
	  Components.createInfoButton(optionsContainer, "If set to true, this will create a new document when no document matches the query criteria.\nIf set to false, no new document will be inserted when no match is found.", 400);
	  // Empty label used as a filler cell between the Upsert and Multi groups in the options row.
	  new Label(optionsContainer, SWT.NONE);
	  btnMulti = new Button(optionsContainer, SWT.CHECK);
	  btnMulti.setText("Multi");
	  // Multi starts checked and Upsert unchecked, so a plain confirm updates every matching
	  // document without inserting one.
	  btnMulti.setSelection(true);
	  Components.createInfoButton(optionsContainer, "If set to true, this will update multiple documents that meet the query criteria.\nIf set to false, this will update only one document.", 400);
	  
		return container;
	}
	
	protected Composite createQueryTab(TabFolder tabFolder) {
		
		// Data Container
		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		GridData mainContainerGridData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true,  true).create();
		tabContainer.setLayoutData(mainContainerGridData);
	  tabContainer.setLayout( Components.zeroMarginGridLayout(1) );

	  // Query Label
	  Label lblQuery = new Label(tabContainer, SWT.WRAP);
	  GridData lblQueryData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,  false).create();
	  lblQuery.setLayoutData(lblQueryData);
	  lblQuery.setText("Update document(s) matching the query below:");

	  // Query Editor
	  jsonEditorQuery = new JsonEditor(tabContainer, SWT.NONE, 13);
  	GridData jsonEditorQueryData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2,  1).grab(true,  true).create();
  	jsonEditorQuery.setLayoutData(jsonEditorQueryData);
  	// Whenever the query text changes, a selected predefined-query entry is cleared; the index
  	// check skips deselecting when nothing is selected.
  	jsonEditorQuery.getViewer().getTextWidget().addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        if(comboQuerySelection.getSelectionIndex() != -1) comboQuerySelection.deselectAll();
      }
    });
	  
		// Query Selection
	  
	  Composite preselectContainer = new Composite(tabContainer, SWT.NONE);
	  preselectContainer.setLayoutData( DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  false).create() );
	  preselectContainer.setLayout( Components.zeroMarginGridLayout(2) );
    
    Label lblPreselect = new Label(preselectContainer, SWT.NONE);
    lblPreselect.setText("Apply predefined query:");
    
    comboQuerySelection = new Combo(preselectContainer, SWT.READ_ONLY);
    comboQuerySelection.setLayoutData( DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.FILL).grab(false, false).create() );
    // Entry order fixes the indices that `applyPreselectedQuery` depends on: 0 is all documents, 1
    // is the search query and 2 is the selection.
    comboQuerySelection.add("All Documents");
    comboQuerySelection.add("Search Query from Collection View");
    
    // The selection entry exists only when a selection query was set. A `SELECTION` preselect
    // otherwise falls back to `SEARCH_QUERY`, so `select(2)` is never called on a two-item combo.
    if(!currSelectionQuery.isEmpty()) {
      comboQuerySelection.add("Selected Document(s)");
    }
    else if(preselect == QueryPreselect.SELECTION) preselect = QueryPreselect.SEARCH_QUERY;
    
    // `preselect` must be set through `setPreselect` before the dialog area is built, or the
    // default `SEARCH_QUERY` selects index 1.
    switch (preselect) {
      case SEARCH_QUERY: comboQuerySelection.select(1); break;
      case ALL: comboQuerySelection.select(0); break;
      case SELECTION: comboQuerySelection.select(2); break;
      default: break;
    }
    
    comboQuerySelection.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        applyPreselectedQuery();
      }
    });
    
    return tabContainer;
	}
	
	protected Composite createUpdateTab(TabFolder tabFolder) {
		
		// Data Container
		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		GridData mainContainerGridData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true,  true).create();
		tabContainer.setLayoutData(mainContainerGridData);
		tabContainer.setLayout( Components.zeroMarginGridLayout(1) );

	  // Set label
	  Label lblSet = new Label(tabContainer, SWT.WRAP);
	  GridData lblSetData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  false).create();
	  lblSet.setLayoutData(lblSetData);
	  lblSet.setText("Update command to be executed on found document(s):");

	  // Set editor
	  jsonEditorUpdate = new JsonEditor(tabContainer, SWT.NONE, 13);
  	GridData jsonEditorSetData = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  true).create();
  	jsonEditorUpdate.setLayoutData(jsonEditorSetData);
	  
  	return tabContainer;
	}
	
	/**
	 * Sets the query as selected combo item
	 */
	protected void applyPreselectedQuery() {
	  // With no combo selection the index is -1, which matches no case and leaves the query editor
	  // unchanged. Index 0 writes a formatted empty object.
	  switch(comboQuerySelection.getSelectionIndex()) {
	    case 0: jsonEditorQuery.getDocument().set( JsonFormattingStrategy.quickFormat("{}") ); break;
      case 1: jsonEditorQuery.getDocument().set(currQuery); break;
      case 2: jsonEditorQuery.getDocument().set(currSelectionQuery); break;
	  }
	}
	
	/**
	 * Returns the resulting query JSON
	 */
	public String getQueryJson() {
		return this.resultQueryJson;
	}
	
	/**
   * Returns the resulting update JSON
   */
  public String getUpdateJson() {
    return this.resultUpdateJson;
  }
	
	public void setUpdateJson(String updateJson) {
		// The same field serves as input and result: it is formatted here, loaded into the editor
		// by `updateContents`, and overwritten with the editor text on OK.
		this.resultUpdateJson = JsonFormattingStrategy.quickFormat(updateJson);
	}
	
	public boolean isUpsert() {
	  return this.isUpsert;
	}
	
	public boolean isMulti() {
    return this.isMulti;
  }
	 
  /**
   * Validate JSON texts
   */
  protected void validateJson() {
   
    // The query is checked first. On a parse error it reports the row and column, switches to tab
    // 0, puts the caret at the error offset and returns, so the update JSON is not checked until
    // the query parses.
    try {
      this.validationCallback.validateJson( jsonEditorQuery.getDocument().get() );
    } catch(JsonParseException ex) {
      MessageDialog.openInformation(getShell(), "JSON Validation", "Query JSON is not valid:\n\n" +ex.getMessage()+" at line "+ex.getErrRow()+", col "+ex.getErrCol());
      tabFolder.setSelection(0);
      this.jsonEditorQuery.setSelection(ex.getErrPos(), ex.getErrPos());
      this.jsonEditorQuery.setFocus();
      return;
    }
    
    try {
      // The update JSON is reached only after the query passed; its errors select tab 1 and place
      // the caret in the update editor.
      this.validationCallback.validateJson( jsonEditorUpdate.getDocument().get() );
    } catch(JsonParseException ex) {
      MessageDialog.openInformation(getShell(), "JSON Validation", "Update JSON is not valid:\n\n" +ex.getMessage()+" at line "+ex.getErrRow()+", col "+ex.getErrCol());
      tabFolder.setSelection(1);
      this.jsonEditorUpdate.setSelection(ex.getErrPos(), ex.getErrPos());
      this.jsonEditorUpdate.setFocus();
      return;
    }
    
    // Shown only when both callback calls returned without throwing.
    MessageDialog.openInformation(getShell(), "JSON Validation", "Query and update JSON texts are valid.");
  }

  /**
   * (non-Javadoc)
   * 
   * @see t3.utils.gui.dialogs.SmartSizeDialogBase#updateContents()
   */
  @Override
  protected void updateContents() {
    // Fills the query editor from the current combo choice, then loads the stored update JSON. Any
    // exception while focusing the update editor's text widget is ignored.
    applyPreselectedQuery();
    this.jsonEditorUpdate.getDocument().set(this.resultUpdateJson);
    try{ this.jsonEditorUpdate.getViewer().getTextWidget().setFocus(); } catch(Exception e1) {}
  }

  public void setCurrSelectionQuery(String currSelectionQuery) {
    // Formats at set time. Like `setCurrQuery` and `setPreselect`, it must be called before the
    // dialog area is built to affect the combo entries.
    this.currSelectionQuery = JsonFormattingStrategy.quickFormat( currSelectionQuery );
  }

  public void setCurrQuery(String currQuery) {
    this.currQuery = JsonFormattingStrategy.quickFormat( currQuery );
  }

  public void setPreselect(QueryPreselect preselect) {
    this.preselect = preselect;
  }

}
