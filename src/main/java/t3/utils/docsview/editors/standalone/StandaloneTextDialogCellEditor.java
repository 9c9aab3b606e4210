/*
 * Adds a "..." button to the free-text editor that opens the provider's dialog editor for the
 * field type, seeded with the currently parsed value. Text and button are built in the overridden
 * createContentArea, which the parent constructor calls. The button's enabled state is therefore
 * set again once fieldType is known. A dialog result of 0 writes the dialog content back through
 * setValue, which reformats the text.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.document.FieldType;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class StandaloneTextDialogCellEditor<T> extends StandaloneTextCellEditor<T> {

    protected Button button;
    protected final FieldType fieldType;

    public StandaloneTextDialogCellEditor(Composite parent, TextValueEditorLogic logic, FieldType fieldType, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
        super(parent, logic, dbValueConverter, cellEditorProvider);
        this.fieldType = fieldType;
        // createContentArea runs from the super constructor, before fieldType is assigned
        button.setEnabled(fieldType != FieldType.NULL);
    }

    @Override
    protected void createContentArea() {
        // Two columns: the text takes the spare width and the button sits at the right end.
        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .margins(0,0).create());

        text = new Text(this, SWT.BORDER);
        text.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(GridData.FILL, GridData.CENTER)
                .grab(true,true)
                .hint(-1, SwtUtils.physical2LogicalY(text.getLineHeight())).create());
        text.setText("");

        button = new Button(this, SWT.FLAT | SWT.CENTER);
        button.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(GridData.END, GridData.CENTER)
                .grab(false,false).create());
        button.setText("...");
        button.setEnabled(fieldType != FieldType.NULL);

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // fieldType is read when the button is clicked, after the constructor has assigned
                // it; if no dialog is returned, the click is ignored.
                DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
                if (null == dialog) {
                    return;
                }
                // Seeds the dialog through getValue, so text that cannot be parsed passes the last
                // value set instead.
                dialog.setContent(StandaloneTextDialogCellEditor.this.getValue());
                int dialogResult = dialog.open();
                // Any result other than 0 leaves the text and the value unchanged.
                if (0 == dialogResult) {
                    setValue((T) dialog.getContent());
                }
            }
        });
    }
}
