/*
 * Abstract factory that picks an editor for a field type in three forms: inline cell editor,
 * standalone editor and modal dialog. A fourth method builds a standalone text editor, which takes
 * no type.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

public abstract class CellEditorProvider {

	public abstract CellEditor createCellEditor(FieldType type, Composite parent);

	public abstract StandaloneEditor createStandaloneEditor(FieldType type, Composite parent);

	public abstract DialogEditor<?> createDialogEditor(FieldType type, Shell parentShell);

	public abstract StandaloneEditor createStandaloneTextEditor(Composite parent);

}
