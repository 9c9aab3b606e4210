/*
 * Shows a dialog for renaming one document field and choosing where the rename applies. `open`
 * stores the field's parent path, name, type, value and two scope flags, then runs the inherited
 * dialog. `createDialogArea` builds the key box and a scope combo whose entries depend on those
 * flags. Dots in the new name are blocked while typing and checked again when OK is pressed.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class RenameKeyDialog extends KeyValueDialog {

	/**
	 * Scope flags read by `createDialogArea`, so they must be assigned before the dialog area is
	 * built, as `open` does.
	 */
	private boolean canRenameAll 				= false;
	private boolean canRenameResultSet 	= false;

	public RenameKeyDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, valueConverter, cellEditorProvider);
	}

	/**
	 * Copies the field data and flags into the dialog state, then returns the inherited `open`
	 * result code.
	 */
	public int open(ObjectField parent, String fieldName, Object value, FieldType type, boolean canRenameResultSet, boolean canRenameAll) {
		this.resParentField 		= parent.getPathName();
		this.resFieldName 			= fieldName;
		this.resFieldType 			= type;
		this.resValue 					= value;
		this.canRenameAll 			= canRenameAll;
		this.canRenameResultSet = canRenameResultSet;
		return super.open();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Rename Field");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentArea = (Composite) super.createDialogArea(parent);

		// ADD FIELD INPUT CONTROL

		this.addKeyInput(contentArea);
		// Selects characters `0` to `resFieldName.length()` in the key box so typing replaces
		// them; `resFieldName` must be non-null here.
		this.txtKey.setSelection(0, resFieldName.length());
		// Cancels any text insertion containing a dot, so pasting "a.b" is rejected as a whole
		// rather than trimmed.
		this.txtKey.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				if(e.text.indexOf('.') >= 0)
					e.doit = false;
			}
		});
		this.txtKey.setFocus();

		// ADD OVERWRITE OPTION

		Triple<String, String, MultiWriteOption> overwriteOption = new Triple<String, String, MultiWriteOption>();
		overwriteOption.first  = "Current document only";
		if(this.canRenameAll) overwriteOption.second = "Select this option if you want to rename this field only in the selected document.";
		else overwriteOption.second = "This field is part of an array element.\n It can only be renamed in this document.";
		overwriteOption.third  = MultiWriteOption.CURRENT_DOCUMENT;
		this.multiOptions.add(overwriteOption);

		// Optional entries follow in a fixed order: with both flags set, the result set is index 1
		// and all documents is index 2.
		if(this.canRenameResultSet)
		{
			overwriteOption = new Triple<String, String, MultiWriteOption>();
			overwriteOption.first  = "Documents matching query criteria";
			overwriteOption.second = "Select this option if you want to rename this field\nin all documents matching your current query criteria.";
			overwriteOption.third  = MultiWriteOption.RESULT_SET;
			this.multiOptions.add(overwriteOption);
		}

		if(this.canRenameAll)
		{
			overwriteOption = new Triple<String, String, MultiWriteOption>();
			overwriteOption.first  = "All documents in collection";
			overwriteOption.second = "Select this option if you want to rename this field in all documents in the collection.";
			overwriteOption.third  = MultiWriteOption.ALL_DOCUMENTS;
			this.multiOptions.add(overwriteOption);
		}

		// `multiOptions` must be filled before the overwrite controls are created; selecting index
		// 0 defaults to the current-document scope.
		this.addOverwriteOptions(contentArea);
		this.lblOverwrite.setText("Rename this field in:");
		this.comboMultiOptions.select(0);

		return contentArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Rename", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected int getKeyBoxStyle() {
		return SWT.BORDER;
	}

	@Override
	protected void okPressed() {
		// Second check on OK; on a dot it shows an error, refocuses the key box and returns
		// without closing the dialog.
		if(txtKey.getText().indexOf('.') >= 0) {
			MessageDialog.openError(this.getShell(), "Rename Field", "A field name cannot contain a '.'");
			txtKey.setFocus();
			return;
		}
		super.okPressed();
	}

}
