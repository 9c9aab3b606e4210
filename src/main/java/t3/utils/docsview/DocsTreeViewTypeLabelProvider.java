/*
 * Renders the type column of the docs tree. A field's label is the converter's display string for
 * its type, and other elements show empty text. Highlighted fields whose root has falsePositive
 * zero get the same yellow background as the key and value columns.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.document.Field;

public class DocsTreeViewTypeLabelProvider extends ColumnLabelProvider {
	protected Display display;
	protected DBValueConverter toStringConverter;
	
	public DocsTreeViewTypeLabelProvider(Display display, DBValueConverter toStringConverter) {
		super();
		this.display = display;
		this.toStringConverter = toStringConverter;
	}
	
	@Override
	public String getText(Object element) {
		// The converter is used without a null check, so one must be supplied whenever Field
		// elements are rendered.
		if (element != null && element instanceof Field)
			return toStringConverter.convertFieldTypeToDisplayString((Field)element);
		else
			return "";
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
}
