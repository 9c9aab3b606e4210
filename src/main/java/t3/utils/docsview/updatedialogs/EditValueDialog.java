/*
 * Edits an existing field's value in a dialog. The field path, name, type and value are passed in
 * through open, the key box is shown read-only, and the user may change the type, the value and
 * the set of documents the write applies to. The scope combo is filled from a list of labelled
 * MultiWriteOption entries, and which entries appear depends on the two permission flags. The base
 * class reads the chosen entry back by index when OK is pressed.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class EditValueDialog extends KeyValueDialog {
	
	/**
	 * Permission flags that open sets before the dialog is built; createDialogArea reads them to
	 * decide which write scopes to offer.
	 */
	protected boolean canOverwriteAll = false;
	protected boolean canOverwriteResultSet = false;
	
	public EditValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, valueConverter, cellEditorProvider);
	}	
	
	/**
	 * Stores the inputs in the base class result fields and flags before calling super.open,
	 * because the type combo preselection, the first editor value and the scope list are all built
	 * from them while the window is created.
	 */
	public int open(Field parent, String fieldName, Object value, FieldType type, boolean canOverwriteResultSet, boolean canOverwriteAll)
	{
		resParentField = parent.getPathName();
		resFieldName = fieldName;
		resFieldType = type;
		resValue = value;
		this.canOverwriteAll = canOverwriteAll;
		this.canOverwriteResultSet = canOverwriteResultSet;
		return super.open();		
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Value");
	}  
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentArea = (Composite)super.createDialogArea(parent);
		
		addKeyInput(contentArea);
		// The field name cannot change here; txtKey is still created so the base class can show
		// the name and return it.
		txtKey.setEditable(false);
		txtKey.setBackground(contentArea.getBackground());
		
		// The type input must come before the value input, since creating the value editor reads
		// the type combo's selection.
		addTypeInput(contentArea);
		addValueInput(contentArea);
		
		// The current-document entry is always added first, so combo index 0 is always this scope
		// and select(0) below picks it.
		Triple<String, String, MultiWriteOption> overwriteOption = new Triple<>();
		overwriteOption.first = "Current document only";
		// Without whole-collection rights, the help text tells the user the field lies in an array
		// element.
		if(canOverwriteAll)
			overwriteOption.second = "Select this option if you want to overwrite this field only in the selected document.";
		else
			overwriteOption.second = "This field is part of an array element.\n It can only be edited in this document.";
		overwriteOption.third = MultiWriteOption.CURRENT_DOCUMENT;
		multiOptions.add(overwriteOption);
		
		if(canOverwriteResultSet) {
			overwriteOption = new Triple<>();
			overwriteOption.first = "Documents matching query criteria";
			overwriteOption.second = "Select this option if you want to set this field in all documents that match your current query criteria.";
			overwriteOption.third = MultiWriteOption.RESULT_SET;
			multiOptions.add(overwriteOption);
			
			overwriteOption = new Triple<>();
			overwriteOption.first = "Documents matching query criteria that have this field";
			overwriteOption.second = "Select this option if you want to overwrite this field in all documents that \n1) have this field, and\n2) match your current query criteria.";
			overwriteOption.third = MultiWriteOption.RESULT_SET_WITH_FIELD_PRESENT;
			multiOptions.add(overwriteOption);
		}
		
		if(canOverwriteAll) {
			overwriteOption = new Triple<>();
			overwriteOption.first = "All documents in collection";
			overwriteOption.second = "Select this option if you want to set this field in all documents in the collection.";
			overwriteOption.third = MultiWriteOption.ALL_DOCUMENTS;
			multiOptions.add(overwriteOption);
			
			overwriteOption = new Triple<>();
			overwriteOption.first = "All documents in collection that have this field";
			overwriteOption.second = "Select this option if you want to overwrite this field in all documents in the collection that have this field.";
			overwriteOption.third = MultiWriteOption.ALL_DOCUMENTS_WITH_FIELD_PRESENT;
			multiOptions.add(overwriteOption);
		}

		// multiOptions must be complete at this point, because addOverwriteOptions copies its
		// labels into the combo only once.
		addOverwriteOptions(contentArea);
		lblOverwrite.setText("Set this field in:");		
		comboMultiOptions.select(0);
		
		// When the shell is activated, give focus to the value editor
		Shell shell = getShell();
		// Refocusing on every activation also returns focus to the editor after a popup or message
		// box over this shell closes.
		if(shell != null) {
			shell.addShellListener(new ShellAdapter() {
				@Override
				public void shellActivated(ShellEvent e) {
					super.shellActivated(e);
					if(valueEditor != null)
						valueEditor.setFocus();
				}				
			});
		}
		
		return contentArea;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, "Set Value", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Object getEditorDefaultValue(FieldType selType) {
		// Falls back in two steps when conversion gives null: the original value if the chosen
		// type equals the field's original type, otherwise the converter's default for that type.
		// For example, an INT field switched to STRING and then back to INT, with a conversion
		// that yields null, shows its original value again and not a blank default.
		Object val = valueConverter.convertToOtherType(prevSelType, prevInput, selType);
		if(val == null) {
			if(selType == resFieldType)
				return resValue;
			else
				return valueConverter.defaultFieldValue(selType);
		}
		else
			return val;
	}

}
