/*
 * Renders the value column of the docs tree. A field shows the converter's display string, cut off
 * at 256 characters. A container shows its document count, so a container of 3 documents reads "3
 * documents". Highlighting follows the yellow rule of the other columns, and object id fields get
 * a tooltip from the converter.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.StringHelpers;
import t3.utils.document.DocsContainer;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class DocsTreeViewValueLabelProvider extends ColumnLabelProvider{
	// maximum number of characters shown for a value
	private static final int MAX_STRING_LENGTH = 256;
	protected Display display;
	/**
	 * Used without null checks in getText and getToolTipText, so it must be non-null when fields
	 * are shown.
	 */
	protected DBValueConverter toStringConverter;
	
	public DocsTreeViewValueLabelProvider(Display display, DBValueConverter toStringConverter) {
		super();
		this.display = display;
		this.toStringConverter = toStringConverter;
	}
	
	@Override
	public Color getBackground(Object element) {
		if (element == null || !(element instanceof Field))
			return super.getBackground(element);
		
		Field docField = (Field) element;
		
		// highlighted fields are colored in yellow, unless they belong to a false positive
		if (docField.isHighlight() && docField.getDocRoot().falsePositive == 0) {
			return display.getSystemColor(SWT.COLOR_YELLOW);
		}
		else
			return super.getBackground(element);
	}
	
	@Override
	public String getText(Object element) {
		if (element == null)
			return "";
		
		else if (element instanceof Field) {
			// The cut is applied after conversion, so the limit counts displayed characters rather
			// than raw value size.
			return StringHelpers.cutOff(toStringConverter.convertToDisplayString((Field) element), MAX_STRING_LENGTH);
		}
		else if (element instanceof DocsContainer) {
			// Shows the container's size, not its name; the key column shows the name.
			return String.valueOf(((DocsContainer)element).size()) + " documents";
		}
		else return "";
	}
	
	/* object ids show their info as tooltip */
	@Override
	public String getToolTipText(Object element) {
		if (element != null && element instanceof Field) {
			Field f = (Field)element;
			// Only OBJECT_ID fields ask the converter for info; other fields and non-field
			// elements get the superclass tooltip.
			if (f.getType() == FieldType.OBJECT_ID)
				return toStringConverter.getObjectIdInfo(f.getValue());
			else
				return super.getToolTipText(element);
		}
		else
			return super.getToolTipText(element);
	}
}
