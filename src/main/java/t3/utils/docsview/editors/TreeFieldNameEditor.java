/*
 * Lets the user rename fields in the document tree through one shared TextCellEditor. canEdit
 * filters out nodes whose names are fixed, and a non-empty new name is handed to
 * DocsTreeView.updateFieldName.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.docsview.DocsTreeView;
import t3.utils.document.Document;
import t3.utils.document.Field;

public class TreeFieldNameEditor extends EditingSupport {

	private final DocsTreeView docsView;
	private final TextCellEditor textCellEditor;
	private final TreeViewer viewer;

	/**
	 * Construct an editor for tree field name cells.
	 */
	public TreeFieldNameEditor(DocsTreeView docsView) {
		super(docsView.getTreeViewer());
		this.docsView = docsView;
		viewer = docsView.getTreeViewer();
		textCellEditor = new TextCellEditor(viewer.getTree());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return textCellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof Document) {
			return false;
		}
		if (!(element instanceof Field)) {
			return false;
		}

		final Field field = (Field)element;
		// A top-level field whose name equals the document's id field name cannot be renamed; the
		// null check skips this rule when no document root is set.
		if (field.isTopLevelField() && field.getDocRoot() != null && field.getName().equals(field.getDocRoot().getIdFieldName())) {
		    return false;
		}
		// Padding entries and array elements also keep their names.
		if (field.isPadding()) {
		    return false;
		}
		if (field.isArrayElement()) {
		    return false;
		}
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (element != null && element instanceof Field) {
			return ((Field)element).getName();
		} else {
			return null;
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element != null && element instanceof Field) {
			// Null and non-string values are ignored, so only a non-empty string reaches the view.
			if (value != null && value instanceof String) {
				final String newName = ((String)value);
				if (newName.isEmpty()) {
					// empty names are ignored
					return;
				}
				docsView.updateFieldName((Field)element, newName);
			}
		}
	}
}
