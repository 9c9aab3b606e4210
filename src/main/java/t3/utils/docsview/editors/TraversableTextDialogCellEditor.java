/*
 * A text cell editor with a "..." button beside the text that opens a type-specific dialog from
 * the CellEditorProvider. Pressing the button feeds the current cell value into the dialog, and on
 * OK it stores the dialog's result and applies it at once. While the modal dialog is open, the
 * shared isSuppressFocusLost flag stops the cell's loss of focus from ending the edit.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.document.FieldType;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class TraversableTextDialogCellEditor extends TraversableTextCellEditor {

    protected Button button;
    protected final CellEditorProvider cellEditorProvider;
    protected final FieldType fieldType;
    protected boolean isSuppressFocusLost = false;
    
    public TraversableTextDialogCellEditor(final Composite parent, final FieldType fieldType, final CellEditorProvider cellEditorProvider) {
        super(parent);
        this.cellEditorProvider = cellEditorProvider;
        this.fieldType = fieldType;
    }
    
    @Override
    protected Control createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .margins(0, 0)
                .extendedMargins(0, 0, 0, 0)
                .spacing(0, 5)
                .create()
                );
        container.setFont(parent.getFont());
        container.setBackground(parent.getBackground());
        
        // The parent builds the text and its editor logic inside this container, so text is set
        // once this returns.
        super.createControl(container);

        text.setLayoutData(DpiGridDataFactory.swtDefaults()
                .grab(true, false)
                .align(SWT.FILL, SWT.FILL)
                // one line high
                .hint(-1, SwtUtils.physical2LogicalY(text.getLineHeight()))
                .create()
                );

        button = new Button(container, 1024);
        button.setText("..."); //$NON-NLS-1$
        button.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(false, true)
                .create()
                );
        
        // Leaving the button ends the edit just as leaving the text does, except while a dialog is
        // open.
        button.addListener(SWT.FocusOut, event -> {
        	focusLost();
        });
        
        button.addListener(SWT.KeyDown, event -> {
        	// ESC on the button cancels editing
            if (event.character == SWT.ESC) {
                fireCancelEditor();
            }
        });
                
        button.addListener(SWT.Selection, event -> {          	
            final DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, parent.getShell());
            // With no dialog for this field type, the button does nothing.
            if (dialog == null) {
                return;
            }

            // getValue parses the current text, or returns the previous value if parsing fails, so
            // the dialog starts from what the cell holds.
            dialog.setContent(getValue());
            isSuppressFocusLost = true;
            final int dialogResult;
            try {
                dialogResult = dialog.open();
            } finally {
                isSuppressFocusLost = false;
            }

            if (Window.OK == dialogResult) {
                // setValue goes through doSetValue, which renders the result into the text;
                // fireApplyEditorValue then commits it without waiting for focus loss.
                setValue(dialog.getContent());
                fireApplyEditorValue();
            }
        });
        
        return container;
    }

    @Override
    protected void focusLost() {
        if(!isSuppressFocusLost) {
            super.focusLost();
        }
    }
}
