/*
 * Holds the sort state for a document table: the current and the default SortInfo, and the
 * converter that turns values into strings for comparison. SortInfo names the direction, the kind
 * of column and the field path of the column to sort. toggleDirection steps a column through its
 * three sort states.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;
import t3.utils.document.Field;

public class DocsTableViewComparator extends ViewerComparator {
	// sorting support
	
	public enum ColumnType {
		FIELD,
		ID_FIELD,
		ARRAY_INDEX,
		ARRAY_ELEMENT_VALUE
	}
	
	
	public static class SortInfo {
		public int direction = SWT.NONE;
		public ColumnType columnType = ColumnType.FIELD;
		public String colName = "";
		/**
		 * Path of fields that leads to the sorted value; it stays null unless set.
		 */
		public List<Field> fieldPath = null;
		
		@Override
		protected SortInfo clone() {
			SortInfo clone = new SortInfo();
			clone.direction = direction;
			clone.columnType = columnType;
			// The clone gets a new list holding the same Field objects, so editing the list does
			// not affect the original.
			clone.colName = new String(colName);
			if (fieldPath != null) {
				clone.fieldPath = new ArrayList<Field>();
				for (Field field : fieldPath)
					clone.fieldPath.add(field);
			}
			return clone;
		}
	}
	
	protected SortInfo currSortInfo = new SortInfo();
	protected SortInfo defaultSortInfo = new SortInfo();
	
	protected DBValueConverter toStringConverter;
	
	
	public DocsTableViewComparator(DBValueConverter toStringConverter) {
		this.toStringConverter = toStringConverter;
	}
	
	
	public void setCurrSortInfo(SortInfo currSortInfo) {
		// A null argument is replaced by a fresh SortInfo: no direction, a FIELD column and an
		// empty name.
		if (currSortInfo == null)
			currSortInfo = new SortInfo();
		this.currSortInfo = currSortInfo;
	}
	
	
	public void setDefaultSortInfo(SortInfo defaultSortInfo) {
		if (defaultSortInfo == null)
			defaultSortInfo = new SortInfo();
		this.defaultSortInfo = defaultSortInfo;
	}
	
	
	/**
	 * Cycles NONE to DOWN to UP and back to NONE; any other value also goes to NONE.
	 */
	public static int toggleDirection(int direction) {
		if (direction == SWT.NONE)
			direction = SWT.DOWN;
		else if (direction == SWT.DOWN)
			direction = SWT.UP;
		else
			direction = SWT.NONE;
		return direction;
	}
}
