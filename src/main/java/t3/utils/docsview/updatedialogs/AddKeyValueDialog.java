/*
 * Adds a named field to an object, with key, type and value inputs plus a choice of where to write
 * it. open stores the parent object and seeds the key as "new_field" with type STRING.
 * createDialogArea then builds the inputs and the target options, which always start with the
 * current document and add the result-set and whole-collection targets only when allowed.
 * okPressed rejects a key already present in the parent when the current document is the target,
 * and any key containing a dot.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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

public class AddKeyValueDialog extends KeyValueDialog {

    /**
     * Set by open; okPressed uses it to look up existing keys.
     */
    protected ObjectField parentField = null;
    protected boolean canAddToAll = false;
    protected boolean canAddToResultSet = false;

    public AddKeyValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
        super(parent, valueConverter, cellEditorProvider);
    }

    public int open(ObjectField parent, boolean canAddToResultSet, boolean canAddToAll) {
        this.parentField = parent;
        resParentField = parent.getPathName();
        resFieldName = "new_field";
        resFieldType = FieldType.STRING;
        this.canAddToAll = canAddToAll;
        this.canAddToResultSet = canAddToResultSet;

        return super.open();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add Field/Value");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite contentArea = (Composite) super.createDialogArea(parent);

        addKeyInput(contentArea);
        // Rejects any edit whose inserted text contains a dot, whether typed or pasted.
        txtKey.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                if (e.text.indexOf('.') >= 0) {
                    e.doit = false;
                }
            }
        });
        txtKey.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                //just for convenience - after typing name, Enter brings you to value editor
                if (e.keyCode == SWT.CR  && valueEditor != null) {
                    valueEditor.setFocus();
                }
            }
        });
        txtKey.setFocus();

        addTypeInput(contentArea);
        addValueInput(contentArea);

        // Option order matters: index 0 is always CURRENT_DOCUMENT, and okPressed relies on that
        // for its duplicate check.
        Triple<String, String, MultiWriteOption> addOption = new Triple<>();
        addOption.first = "Current document only";
        // The help text depends on canAddToAll; when it is false, the text says the field can only
        // be added to this document.
        if (this.canAddToAll) {
            addOption.second = "Select this option if you want to add this field only to the selected document.";
        } else {
            addOption.second = "This field is part of an array element.\n It can only be added to this document.";
        }
        addOption.third = MultiWriteOption.CURRENT_DOCUMENT;
        this.multiOptions.add(addOption);

        // With both flags false, only one option exists; with both true, the order is current
        // document, result set, all documents.
        if (this.canAddToResultSet) {
            addOption = new Triple<>();
            addOption.first = "Documents matching query criteria";
            addOption.second = "Select this option if you want to add the field to all documents that:\n\n" +
                    "1) do not already contain that field, and\n" +
                    "2) contain a suitable parent field of type Object\n" +
                    "3) match the current query criteria";
            addOption.third = MultiWriteOption.RESULT_SET;
            this.multiOptions.add(addOption);
        }

        if (this.canAddToAll) {
            addOption = new Triple<>();
            addOption.first = "All documents in collection";
            addOption.second = "Select this option if you want to add the field to all documents that:\n\n" +
                    "1) do not already contain that field, and\n" +
                    "2) contain a suitable parent field of type Object";
            addOption.third = MultiWriteOption.ALL_DOCUMENTS;
            this.multiOptions.add(addOption);
        }

        addOverwriteOptions(contentArea);
        lblOverwrite.setText("Add this field to:");
        // Preselects the current-document option.
        comboMultiOptions.select(0);

        return contentArea;
    }

    @Override
    protected void updateContents() {
        super.updateContents();

        String currKey = txtKey.getText();
        // Selects the whole key, for example characters 0 to 9 of "new_field", so typing replaces
        // it.
        if (currKey.length() > 0) {
            txtKey.setSelection(0, currKey.length());
        }
    }

    @Override
    protected int getKeyBoxStyle() {
        // A plain bordered text box, because here the user types the key.
        return SWT.BORDER;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add Field/Value", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        //check for duplicate keys (they are not allowed for Objects)
        if (comboMultiOptions.getSelectionIndex() == 0) {
            //check if field exists, but only in the current document
            if (parentField.hasField(txtKey.getText())) {
                // Runs only when the current-document option (index 0) is selected; the option
                // text for the wider targets says documents that already contain the field are
                // skipped. Focus returns to the key and the dialog stays open.
                MessageDialog.openError(getShell(), "Add Field", "A field '" + txtKey.getText() + "' already exists!");
                txtKey.setFocus();
                return;
            }
        }

        // Checks for a dot in the key again at submit time, so the rule holds whatever text
        // reached the field.
        if (txtKey.getText().indexOf('.') >= 0) {
            MessageDialog.openError(getShell(), "Add Field", "A field name cannot contain a '.'");
            txtKey.setFocus();
            return;
        }

        super.okPressed();
    }
}
