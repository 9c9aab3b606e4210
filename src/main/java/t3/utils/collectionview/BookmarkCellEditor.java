/*
 * Lets the name of a PreviousQuery row be edited in place, using one text cell editor shared by
 * every row. Elements of any other type cannot be edited and read as an empty string. A committed
 * edit sets the name, saves all bookmarks through commitBookmarks, and refreshes that row.
 */
package t3.utils.collectionview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class BookmarkCellEditor extends EditingSupport{

	private final TableViewer viewer;
	private final CellEditor editor;
	
	public BookmarkCellEditor(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		this.editor = new TextCellEditor(viewer.getTable());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		if ( ! (element instanceof PreviousQuery)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected Object getValue(Object element) {
		if ( ! (element instanceof PreviousQuery)) {
			return "";
		}
		return ((PreviousQuery)element).name;
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		if ( ! (element instanceof PreviousQuery)) {
			return;
		}
		PreviousQuery query = (PreviousQuery) element;
		// String.valueOf turns a null input into the text "null" and never throws.
		query.name = String.valueOf(userInputValue);
		PreviousQuery.commitBookmarks();
	    viewer.update(element, null);
	}
	
}
