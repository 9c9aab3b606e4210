/*
 * Edits a value as free text, delegating parsing and formatting to a TextValueEditorLogic that is
 * wired to the text widget once createContentArea has built it. When focus leaves the text, the
 * input is parsed and written back through setValue, which reformats it; a parse error is instead
 * shown in a dialog with its row and column. origVal remembers the last value set, so getValue can
 * fall back to it while the text cannot be parsed. Subclasses replace createContentArea to add
 * widgets, and it runs inside this constructor.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class StandaloneTextCellEditor<T> extends StandaloneEditor<T> {

    private final TextValueEditorLogic editorLogic;
    protected Text text;
    /**
     * Last non-null value passed to setValue; null before the first such call.
     */
    protected T origVal;
    protected boolean ignoreLostFocus = false;

    public StandaloneTextCellEditor(Composite parent, TextValueEditorLogic logic, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
        super(parent, dbValueConverter, cellEditorProvider);
        editorLogic = logic;

        // Must run before wireUp and the focus listener, both of which need text to exist.
        createContentArea();
        editorLogic.wireUp(text);

        text.addFocusListener(new FocusAdapter(){
            @Override
            public void focusLost(FocusEvent e) {
                if (!ignoreLostFocus) {
                    try {
                        T val = getValueWithParseException();
                        // Writing the parsed value back replaces the typed text with the logic's
                        // formatted form of it.
                        setValue(val);
                    } catch (JsonParseException ex) {
                        // Opening the message dialog takes focus away from the text again;
                        // suppressing the handler while it is open keeps that second focusLost
                        // from opening another dialog.
                        ignoreLostFocus(true);
                        MessageDialog.openInformation(getShell(),
                                "Input Parse Error",
                                "Invalid input: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                        ignoreLostFocus(false);
                    }
                }
            }
        });

        addDisposeListener(e -> {
            if (!isDisposed() && editorLogic != null) {
                // Lets the editor logic release what wireUp attached when this composite is
                // disposed.
                editorLogic.deactivate();
            }
        });
    }

    protected void createContentArea() {
        setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(1)
                .equalWidth(false)
                .margins(0,0).create());

        text = new Text(this, SWT.BORDER);
        // The height hint is one text line, converted from physical to logical pixels so it scales
        // with DPI.
        text.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(GridData.FILL, GridData.FILL)
                .grab(true,true)
                .hint(-1, SwtUtils.physical2LogicalY(text.getLineHeight())).create());
        text.setText("");
    }

    @Override
    public void ignoreLostFocus(boolean ignore) {
        ignoreLostFocus = ignore;
    }

    @Override
    public T getValue() {
        T retVal;
        try {
            retVal = (T) editorLogic.getValue(text.getText());
        } catch (JsonParseException ex) {
            // Text that cannot be parsed yields the last value set, and no exception reaches the
            // caller; for example, after setValue(5), any text the logic rejects makes getValue
            // return 5 (null if setValue was never called).
            retVal = origVal;
        }
        return retVal;
    }

    @Override
    public T getValueWithParseException() throws JsonParseException {
        return (T) editorLogic.getValue(text.getText());
    }

    @Override
    public void setValue(T value) {
        // Null is ignored, so origVal and the text keep their previous contents.
        if (null == value) {
            return;
        }
        origVal = value;
        text.setText(editorLogic.setValue(value));
	}

    @Override
    public Text getText() {
        return text;
    }

    @Override
    public boolean setFocus() {
        return text.setFocus();
    }
}
