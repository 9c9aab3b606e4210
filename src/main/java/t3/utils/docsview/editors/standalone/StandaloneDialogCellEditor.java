/*
 * Shows a value as read-only text beside a "..." button that opens the provider's dialog editor
 * for the field type. The value changes only through setValue, and an accepted dialog result also
 * goes through setValue. setValue keeps the last non-null value, renders it as text with the DB
 * value converter, and then notifies every listener added through addValueModifiedListener. Focus
 * goes to the button, because the text cannot be edited.
 */
package t3.utils.docsview.editors.standalone;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class StandaloneDialogCellEditor<T> extends StandaloneEditor<T> {
    protected Text text;
    protected Button button;
    protected final FieldType fieldType;
    /**
     * Null until the first non-null setValue; getValue returns it exactly as stored.
     */
    private T value = null;

    protected ArrayList<ModifyListener> modifyListeners = new ArrayList<>();

    public StandaloneDialogCellEditor(Composite parent, FieldType fieldType, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
        super(parent, dbValueConverter, cellEditorProvider);
        this.fieldType = fieldType;

        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .margins(0,0).create());

        text = new Text(this, SWT.BORDER);
        text.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(GridData.FILL, GridData.CENTER)
                .grab(true,false)
                .hint(-1, SwtUtils.physical2LogicalY(text.getLineHeight())).create());
        // The dialog is the only way to edit, so the shown text always comes from the last value
        // set.
        text.setEditable(false);
        text.setText("");

        button = new Button(this, SWT.FLAT | SWT.CENTER);
        button.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(GridData.END, GridData.CENTER)
                .grab(false,false).create());
        button.setText("...");
        // A NULL field type has nothing to edit, so the button stays disabled.
        button.setEnabled(fieldType != FieldType.NULL);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The provider may return no dialog for this type; in that case the click does
                // nothing.
                DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
                if (null == dialog) {
                    return;
                }
                dialog.setContent(getValue());
                int dialogResult = dialog.open();
                // Only a result of 0 replaces the value; any other return code keeps the current
                // one.
                if (0 == dialogResult) {
                    setValue((T) dialog.getContent());
                }
            }
        });
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T getValueWithParseException() throws JsonParseException {
        // Never throws here, since the value is never parsed from typed text.
        return value;
    }

    @Override
    public void setValue(T value) {
        // Null is ignored rather than stored, so the value and text stay as they were and no
        // listener is notified.
        if (null == value) {
            return;
        }
        this.value = value;
        text.setText(dbValueConverter.convertValueToString(this.value));

        // Listeners receive a null event, so they must read the new value through getValue rather
        // than from the event.
        for (ModifyListener listener : modifyListeners) {
            listener.modifyText(null);
        }

    }

    public void addValueModifiedListener(ModifyListener listener) {
        modifyListeners.add(listener);
    }

    @Override
    public Text getText() {
        return text;
    }

    @Override
    public boolean setFocus() {
        return button.setFocus();
    }
}
