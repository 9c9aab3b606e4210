/*
 * Lets the user write or pick a JSON query that selects documents to remove, and returns the
 * editor text as the query when Remove is pressed. A predefined-query combo can fill the editor
 * with an empty query, the collection view's search query or a query for the selected documents;
 * editing the text by hand clears the combo selection. The setters must be called before the
 * dialog is built, since createDialogArea and updateContents read the stored queries and the
 * preselected choice. A Validate JSON button passes the text to the supplied callback and reports
 * any parse error with its line and column.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class RemoveDialog extends SmartSizeDialogBase {
	
	/**
	 * Called by validateJson; it signals invalid input by throwing JsonParseException.
	 */
	private final JsonValidationCallback validationCallback;
	private JsonEditor jsonEditorQuery;
	
	public enum QueryPreselect { SEARCH_QUERY, ALL, SELECTION }
	
	/**
	 * Stays "{}" unless okPressed runs, so a cancelled dialog reports an empty query.
	 */
	private String resultQueryJson = "{}";
	private QueryPreselect preselect = QueryPreselect.SEARCH_QUERY;
	private String currSelectionQuery = "";
	private String currQuery = "";
	private Combo comboQuerySelection;
	
	public RemoveDialog(Shell parentShell, JsonValidationCallback validationCallback) {
		super(parentShell);
		this.validationCallback = validationCallback;
		setShellText("Remove Documents");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		// JFace closes the dialog only for the OK and Cancel ids, so custom id 3 is handled solely
		// by the listener below and leaves the dialog open.
		Button btnValidateJson = createButton(parent, 3, "&Validate JSON", true);
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateJson();
			}
		});
		
		Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		GridLayout layout = ((GridLayout)parent.getLayout());
		// createButton adds one column per button to the JFace button bar, so the spacer label
		// needs a column added here; by grabbing the spare width, it pushes Remove and Cancel to
		// the right.
		layout.numColumns++; layout.makeColumnsEqualWidth=false;
		
		createButton(parent, IDialogConstants.OK_ID, "&Remove", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the editor.
		resultQueryJson = jsonEditorQuery.getDocument().get();
		super.okPressed();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(500, 350).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

		Label lblQuery = new Label(container, SWT.WRAP);
		lblQuery.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		lblQuery.setText("Remove document(s) matching the query below:");
		
		jsonEditorQuery = new JsonEditor(container, SWT.NONE, 13);
		jsonEditorQuery.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).create());
		jsonEditorQuery.getViewer().getTextWidget().addModifyListener(new ModifyListener() {			
			@Override
			public void modifyText(ModifyEvent e) {
				// Once the text is edited it no longer matches a predefined entry, so the combo
				// shows no selection.
				if(comboQuerySelection.getSelectionIndex() != -1)
					comboQuerySelection.deselectAll();				
			}
		});
		
		Composite preselectContainer = new Composite(container, SWT.NONE);
		preselectContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		preselectContainer.setLayout(Components.zeroMarginGridLayout(2));		
		
		Label lblPreselect = new Label(preselectContainer, SWT.NONE);
		lblPreselect.setText("Apply predefined query:");
		
		comboQuerySelection = new Combo(preselectContainer, SWT.READ_ONLY);
		comboQuerySelection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).grab(false, false).create());
		comboQuerySelection.add("All Documents");
		comboQuerySelection.add("Search Query from Collection View");
		
		// The third entry exists only when a selection query was given; without it, a SELECTION
		// preselect falls back to the search query, since index 2 would not exist.
		if(!currSelectionQuery.isEmpty()) 
			comboQuerySelection.add("Selected Document(s)");
		else {
			if(preselect == QueryPreselect.SELECTION)
				preselect = QueryPreselect.SEARCH_QUERY;
		}

		// Combo indexes are 0 for all documents, 1 for the search query and 2 for the selection,
		// matching applyPreselectedQuery.
		switch(preselect) {
			case SEARCH_QUERY: comboQuerySelection.select(1); break;
			case ALL: comboQuerySelection.select(0); break;
			case SELECTION: comboQuerySelection.select(2); break;
		}
		
		comboQuerySelection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyPreselectedQuery();
			}
		});
		
		return container;
	}
	
	/**
	 * Sets the Query JSON to the preselected value based on comboQuerySelection
	 */
	protected void applyPreselectedQuery() {
		// With nothing selected (index -1) the editor text is left as it is.
		switch(comboQuerySelection.getSelectionIndex()) {
			// "{}" matches every document and is quick-formatted like the other stored queries.
			case 0: jsonEditorQuery.getDocument().set(JsonFormattingStrategy.quickFormat("{}")); break;
			case 1: jsonEditorQuery.getDocument().set(currQuery); break;
			case 2: jsonEditorQuery.getDocument().set(currSelectionQuery); break;
		}				
	}

	public String getQueryJson() {
		return resultQueryJson;
	}
	
	protected void validateJson() {
		try {
			validationCallback.validateJson(jsonEditorQuery.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(
				getShell(), "JSON Validation", "Query JSON is not valid:\n\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
		
			// A zero-length selection at the error offset places the caret on the error.
			jsonEditorQuery.setSelection(ex.getErrPos(), ex.getErrPos());
			jsonEditorQuery.getViewer().getTextWidget().setFocus();
			return;
		}
	
		MessageDialog.openInformation(getShell(), "JSON Validation", "Query JSON is valid.");
	}

	@Override
	protected void updateContents() {
		// Fills the editor from the current combo choice, for example the search query when
		// preselect is SEARCH_QUERY.
		applyPreselectedQuery();
	}

	/**
	 * Both stored queries are formatted once here, so applyPreselectedQuery can insert them as
	 * they are.
	 */
	public void setCurrSelectionQuery(String currSelectionQuery) {
		this.currSelectionQuery = JsonFormattingStrategy.quickFormat(currSelectionQuery);		
	}

	public void setCurrQuery(String currQuery) {
		this.currQuery = JsonFormattingStrategy.quickFormat(currQuery);
	}
	
	public void setPreselect(QueryPreselect preselect) {
		this.preselect = preselect;
	}
}
