/*
 * Base composite for the standalone value editors. It holds the converter and cell editor provider
 * that subclasses use to render values and open dialog editors. It also fixes the contract for
 * reading and writing the value and for exposing the text widget.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.json.JsonParseException;

public abstract class StandaloneEditor<T> extends Composite {

    protected DBValueConverter dbValueConverter;
    protected CellEditorProvider cellEditorProvider;

    public StandaloneEditor(Composite parent, DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
        super(parent, SWT.NONE);
        this.dbValueConverter = dbValueConverter;
        this.cellEditorProvider = cellEditorProvider;
    }

    abstract public T getValue();
    /**
     * Variant of getValue that may throw when the current input cannot be parsed, instead of
     * falling back to another value.
     */
    abstract public T getValueWithParseException() throws JsonParseException;

    abstract public void setValue(T value);

    abstract public Text getText();

    /**
     * Default is a no-op for editors with no focus-lost handling.
     */
    public void ignoreLostFocus(boolean ignore) { } //some editors override this method
}
