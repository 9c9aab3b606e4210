/*
 * Provides the shared form for dialogs that set a document field: a read-only parent path row,
 * then field name, type, value and write-scope rows that subclasses add in createDialogArea.
 * Results live in the res* fields, which callers seed before opening and read through the getters
 * afterwards. confirm copies widget state back into them when OK is pressed and keeps the dialog
 * open on a parse error. The type combo and selectableTypes share indexes, and each type change
 * disposes the standalone value editor, builds a new one and converts the previous input to the
 * new type.
 */
package t3.utils.docsview.updatedialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public abstract class KeyValueDialog extends SmartSizeDialogBase {
	
	/**
	 * Set true only when confirm succeeds.
	 */
	protected boolean result = false;	
	
	protected CellEditorProvider cellEditorProvider;
	protected DBValueConverter valueConverter;
	
	protected Text txtKey = null;
	protected Combo fieldTypes = null;
	
	protected String resParentField = "";
	protected String resFieldName = ""; 	// Field Name
	protected FieldType resFieldType;  		// Field Type
	
	protected MultiWriteOption resMultiWriteOption = MultiWriteOption.CURRENT_DOCUMENT;
	protected Object resValue = null;
	
	/**
	 * Combo entries are added in this array's order, so a fieldTypes index is also an index into
	 * this array.
	 */
	protected FieldType[] selectableTypes;
	
	protected Composite defValContainer;
	protected StandaloneEditor valueEditor = null;	
	
	protected Link lblMultiInfo; 

	protected Text txtParent = null;
	protected Combo comboMultiOptions = null;
	protected Label lblOverwrite;

	/**
	 * Type and value as they were before the latest type change; getEditorDefaultValue converts
	 * from these to the newly selected type.
	 */
	protected FieldType prevSelType = FieldType.NULL;  // For converting previous input to new type	
	protected Object prevInput = null;
	
	/**
	 * Label, help text and scope for each write-scope combo entry, in combo order; subclasses fill
	 * it before addOverwriteOptions runs.
	 */
	protected ArrayList<Triple<String,String,MultiWriteOption>> multiOptions = new ArrayList<>();


	public KeyValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent);	
		// Built in the constructor so the type list exists before any createDialogArea override
		// uses it.
		createSelectableTypes();
		
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;		
	}
	
	protected void createSelectableTypes() {
		selectableTypes = new FieldType[]{ 
				FieldType.STRING,
				FieldType.ARRAY,
				FieldType.BINARY, 
				FieldType.BOOLEAN, 
				FieldType.CODE, 
				FieldType.CODE_WITH_SCOPE,
				FieldType.DATE,
				FieldType.DBREF,
				FieldType.NULL, 
				FieldType.NUMBER,
				FieldType.NUMBER_INT,
				FieldType.NUMBER_LONG,
				FieldType.OBJECT,
				FieldType.OBJECT_ID,
				FieldType.REGEX,
				FieldType.SYMBOL,
				FieldType.TIMESTAMP,
				FieldType.MIN_KEY,
				FieldType.MAX_KEY,
				FieldType.UNDEFINED};
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		// Two columns, with labels on the left and inputs on the right; rows added by subclasses
		// follow the same pairing.
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(400, 240).create());
		content.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(10, 10).create());
				
		Label lblParent = new Label(content, SWT.NONE);
		lblParent.setText("Parent:");
		lblParent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1,1).grab(false, false).create());
		
		txtParent = new Text(content, SWT.BORDER);
		txtParent.setEditable(false);
		txtParent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).grab(true, false).create());
		txtParent.setBackground(content.getBackground());

		return content;
	}
	
	@Override
	protected void updateContents() {
		// An empty parent path means the field sits at the top level of the document.
		if(resParentField.isEmpty())
			txtParent.setText("{ document }");
		else
			txtParent.setText(resParentField);

		if (null != txtKey)
			txtKey.setText(resFieldName);
		
		// Without a value editor or a type combo there is nothing to fill, so only the text rows
		// are refreshed.
		if(valueEditor == null || fieldTypes == null)
			return;
		int selIndex = fieldTypes.getSelectionIndex();
		if(selIndex >= 0) {
			FieldType selType = selectableTypes[selIndex];			
			valueEditor.setValue(getEditorDefaultValue(selType));
		}
	}
	
	protected Object getCurrentInput() {
		if(valueEditor != null)
			return valueEditor.getValue();
		return null;
	}
	
	@Override
	protected void okPressed() {
		if (confirm())
			super.okPressed();
	}
	
	protected void addKeyInput(Composite contentArea) 
	{
		Label lblName = new Label(contentArea, SWT.NONE);
		lblName.setText("Field:");
		lblName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1,1).grab(false, false).create());

		txtKey = new Text(contentArea, getKeyBoxStyle());
		txtKey.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).grab(true, false).create());	
	}
	
	protected int getKeyBoxStyle() {
		return SWT.BORDER;
	}
	
	protected void addTypeInput(Composite contentArea) {
		Label lblType = new Label(contentArea, SWT.NONE);
		lblType.setText("Type:");
		lblType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1,1).grab(false, false).create());
		
		fieldTypes = new Combo(contentArea, SWT.READ_ONLY | SWT.DROP_DOWN);
		fieldTypes.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).grab(true, false).create());
	
		// Preselects the entry equal to resFieldType; when none matches, for example when
		// resFieldType is null, index 0 (STRING) is chosen below.
		for(int i = 0; i < selectableTypes.length; i++) {
			fieldTypes.add(selectableTypes[i].toString());
			if(selectableTypes[i] == resFieldType)
				fieldTypes.select(i);
		}
		if(fieldTypes.getSelectionIndex() == -1)
			fieldTypes.select(0); 
		// Seeds the conversion source with the starting type and value, so the first editor shows
		// resValue converted to that type.
		prevSelType = selectableTypes[fieldTypes.getSelectionIndex()];
		prevInput = resValue;
		
		fieldTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Read before createDefValEditor disposes the old editor; otherwise the typed
				// input would be lost.
				prevInput = getCurrentInput();

				createDefValEditor();
				if(valueEditor != null) {
					// Runs while prevSelType still holds the old type, so getEditorDefaultValue
					// converts from the old type to the new one; prevSelType moves on only
					// afterwards. For example, leaving STRING for BOOLEAN calls
					// convertToOtherType(STRING, the typed text, BOOLEAN).
					updateContents();
					valueEditor.setFocus();
				}
				
				if (fieldTypes.getSelectionIndex() != -1)
					prevSelType = selectableTypes[fieldTypes.getSelectionIndex()];
				
			}
		});
	}
	
	protected void addValueInput(Composite contentArea) {
		Label lblDefVal = new Label(contentArea, SWT.NONE);
		lblDefVal.setText("Value:");
		lblDefVal.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1,1).grab(false, false).create());
		
		defValContainer = new Composite(contentArea, SWT.NONE);
		defValContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).create());
		// The height hint reserves room for the editor, which is created inside this container and
		// replaced on each type change.
		defValContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(-1, 40).span(1,1).grab(true, false).create());
		
		createDefValEditor();		
	}	
	
	protected void addOverwriteOptions(Composite contentArea) {
		Composite overwriteContainer = new Composite(contentArea, SWT.NONE);
		overwriteContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2,1).grab(true, false).create());				
		overwriteContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(5, 0).margins(0, 0).extendedMargins(0,0,0,0).create());
		
		lblOverwrite = new Label(overwriteContainer, SWT.NONE);
		lblOverwrite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		lblMultiInfo = new Link(overwriteContainer, SWT.WRAP);
		lblMultiInfo.setText("(<a href=\"\">tell me more</a>)");
		lblMultiInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1,1).grab(false, true).create());
		
		lblMultiInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String infoText = "";
				int index = comboMultiOptions.getSelectionIndex();
				// With no scope selected, or an index outside the list, the popup opens with empty
				// text.
				if(index >= 0 && index < multiOptions.size())
					infoText = multiOptions.get(index).second;
					
				Shell infoPopup = Components.createInfoPopup(getShell(), infoText, 200, 100, lblMultiInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();							
			}
		});

		comboMultiOptions = new Combo(overwriteContainer, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboMultiOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2,1).grab(false, false).create());

		// Labels are copied once, so entries added to multiOptions later do not appear in the
		// combo.
		for(Triple<String, String, MultiWriteOption> overwriteOption: multiOptions)
			comboMultiOptions.add(overwriteOption.first);		
	}
	
	/**
	 * Gets the Editor's default value for selType. 
	 * By default, converts the previous value to the selected type. If conversion fails, return the default value for that type.
	 * Override for custom implementation
	 */
	protected Object getEditorDefaultValue(FieldType selType) {
		Object val = valueConverter.convertToOtherType(prevSelType, prevInput, selType);
		if(val == null) 
			return valueConverter.defaultFieldValue(selType);
		else
			return val;
	}
	
	/**
	 * Rebuilds the value editor for the selected type. The old editor is disposed first, and no
	 * editor is made when no type is selected. The provider may return null for a type, in which
	 * case confirm stores that type's default value.
	 */
	private void createDefValEditor()
	{			
		if (valueEditor != null) {
			valueEditor.dispose();
			valueEditor = null;
		}
		
		int selIndex = fieldTypes.getSelectionIndex();
		if(selIndex < 0)
			return;
		
		FieldType selType = selectableTypes[selIndex];		
		valueEditor = cellEditorProvider.createStandaloneEditor(selType, defValContainer);
		
		if (null == valueEditor) return;		
		
		valueEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).create());
		
		// The typed field name is parked in resFieldName and both text rows are cleared;
		// updateContents writes them back from resParentField and resFieldName, so a name typed
		// before a type change survives it.
		if( (null != txtKey) && !txtKey.getText().isEmpty())
		{
			resFieldName = txtKey.getText();
			txtKey.setText("");
		}		
			
		if (null != txtParent)
			txtParent.setText("");
		
		updateLayout();
	}
	
	protected boolean confirm()
	{
		if (txtKey != null)
			resFieldName = txtKey.getText();
		
		if(comboMultiOptions != null) {
			int index = comboMultiOptions.getSelectionIndex();
			// Entries are matched by position, so multiOptions and the combo must stay in the same
			// order.
			if(index >= 0 && index < multiOptions.size())
				resMultiWriteOption = multiOptions.get(index).third;						
		}
		
		if (fieldTypes != null)
			resFieldType = selectableTypes[fieldTypes.getSelectionIndex()];
				
		if (valueEditor != null) {
				try {					
					resValue = valueEditor.getValueWithParseException();					
				}
				catch(JsonParseException ex) {
					// The error message box and the caret move onto the error are bracketed by
					// ignoreLostFocus(true) and ignoreLostFocus(false) on the editor.
					valueEditor.ignoreLostFocus(true);
					MessageDialog.openInformation(getShell(), "Input Parse Error", "Invalid input: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
					// After the modal box returns, the editor is checked for disposal before the
					// caret is placed at the error offset.
					if(!valueEditor.isDisposed()) {
						valueEditor.getText().setSelection(ex.getErrPos());
						valueEditor.getText().setFocus();
					}
					valueEditor.ignoreLostFocus(false);
					// By now the name, scope and type have already been copied into the res*
					// fields; only the value keeps its earlier content.
					return false;
				}
		}
		else
			resValue = valueConverter.defaultFieldValue(resFieldType);
		
		result = true;
		return true;
	}
	
	/**
	 * The getters return the res* fields; after a cancel they still hold what was set before
	 * opening.
	 */
	public String getFieldName() {
		return resFieldName;
	}	
	
	public FieldType getFieldType() {
		return resFieldType;
	}
	
	public Object getValue() {
		return resValue;
	}
	
	public MultiWriteOption getMultiWriteOption() {
		return resMultiWriteOption;
	}
}
