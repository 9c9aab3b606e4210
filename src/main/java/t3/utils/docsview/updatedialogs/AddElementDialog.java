/*
 * Asks for the type and value of a new array element, with no key input. open records the array's
 * path as the parent, and the constructor presets the element type. Each time the shell is
 * activated, focus moves to the value editor.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.FieldType;

public class AddElementDialog extends KeyValueDialog {

    protected FieldType defaultType;

    public AddElementDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, FieldType defaultType) {
        super(parent, valueConverter, cellEditorProvider);
        // The default type becomes the type selected when the dialog opens.
        this.resFieldType = defaultType;
    }

    public int open(ArrayField parent) {
        this.resParentField = parent.getPathName();
        return super.open();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add Element");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        //array elements have no key - only type and value inputs are shown
        Composite contentArea = (Composite) super.createDialogArea(parent);

        addTypeInput(contentArea);
        addValueInput(contentArea);

        //focus the value editor whenever the shell gets activated
        Shell shell = getShell();
        if (shell != null) {
            // Fires on every activation, not just the first, so returning to this window puts
            // focus back in the value editor.
            shell.addShellListener(new ShellAdapter() {
                @Override
                public void shellActivated(ShellEvent e) {
                    super.shellActivated(e);
                    if (valueEditor != null) {
                        valueEditor.setFocus();
                    }
                }
            });
        }

        return contentArea;
    }

    /**
     * Add Element is the default button, so Enter submits the dialog.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add Element", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
}
