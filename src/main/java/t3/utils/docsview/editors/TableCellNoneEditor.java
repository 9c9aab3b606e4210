/*
 * Every hook returns null or false, so the viewer never opens an editor for the column this is
 * attached to, and setValue is never reached through editing.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

/**
 * Editing support without a cell editor; cells are never editable.
 */
public class TableCellNoneEditor extends EditingSupport {
	public TableCellNoneEditor(ColumnViewer viewer) {
		super(viewer);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		return false;
	}

	@Override
	protected Object getValue(Object element) {
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {

	}
}
