/*
 * Supplies the key column's text, icon, colors, font and tooltip for each tree element through the
 * label-provider callbacks. Fields show their JSON-escaped name, containers show their name, and
 * plain strings show themselves in the loading font. Styling depends on the field's document root:
 * a root whose falsePositive is above zero gets the false-positive font and system color 33. A
 * highlighted field whose root falsePositive is zero gets a yellow background instead. Object id
 * fields get their tooltip from the converter when one was supplied.
 */
package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.document.DocsContainer;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JSONEscapers;

public class DocsTreeViewKeyLabelProvider extends TypeIconTreeLabelProvider{
	/**
	 * When false, getImage returns null for every element, so no icons appear in the key column.
	 */
	protected boolean showTypeIcons;
	protected Display display;
	protected Font fontFalsePos;
	protected Font fontEmphasize;
	protected Font fontLoading;
	/**
	 * May be null, in which case getToolTipText hands every element to the superclass.
	 */
	protected DBValueConverter toStringConverter;
	
	public DocsTreeViewKeyLabelProvider(boolean showTypeIcons, Display display, Font fontFalsePos, Font fontEmphasize, Font fontLoading, DBValueConverter toStringConverter) {
		super();
		this.showTypeIcons = showTypeIcons;
		this.display = display;
		this.fontFalsePos = fontFalsePos;
		this.fontEmphasize = fontEmphasize;
		this.fontLoading = fontLoading;
		this.toStringConverter = toStringConverter;
	}
	
	@Override
	public String getText(Object element) {
		// Null and unrecognised element types both yield an empty label rather than null.
		if (element == null)
			return "";
		else if (element instanceof Field) {
			// escape characters, according to json standard
			return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field)element).getName());
		}
		else if (element instanceof DocsContainer)
			return ((DocsContainer)element).getName();
		else if (element instanceof String)
			return (String)element;

		return "";
	}

	@Override
	public Image getImage(Object element) {
		if (element == null)
			return null;
		else if (element instanceof Field) {
			// The icon is chosen from the field's type, not from its value, by the getImage
			// overload that takes the type.
			if (showTypeIcons)
				return getImage(((Field)element).getType());
			else
				return null;
		}
		else {
			return null;
		}
	}

	// method overwritten from superclass TypeIconTreeLabelProvider
	@Override
	public Color getBackground(Object element) {
		if (element == null || !(element instanceof Field))
			return super.getBackground(element);
	
		// The element is known to be a Field here, so its document root can be read for the
		// highlight and false-positive checks.
		Field docField = (Field) element;
		
		// highlighted fields are colored in yellow, unless they belong to a false positive
		if (docField.isHighlight() && docField.getDocRoot().falsePositive == 0) {
			return display.getSystemColor(SWT.COLOR_YELLOW);
		}
		else
			return super.getBackground(element);
	}
	
	@Override
    public Color getForeground(Object element){
    	if (element == null || !(element instanceof Field))
    		return super.getForeground(element);
    	// A root with falsePositive above zero switches the text to system color 33; zero or below
    	// keeps the superclass color.
    	Field docField = (Field) element;
    	// keys of false positives get a distinct system color
    	if (docField.getDocRoot().falsePositive > 0)
			return display.getSystemColor(33);
		else
			return super.getForeground(element);
    }
    
	@Override
	public Font getFont(Object element) {
		if (element == null)
			// call the superclass
			return super.getFont(null);
		else if (element instanceof Field) {
			// Only false-positive fields get their own font; all other fields fall through to the
			// superclass font at the end.
			Field docField = (Field)element;
			// if this is a false positive fetch / document
			if (docField.getDocRoot().falsePositive > 0)
				return fontFalsePos;
		}
		else if (element instanceof String)
			return fontLoading;

		return super.getFont(element);
	}

	/* object ids show their info as tooltip */
	@Override
	public String getToolTipText(Object element) {
		// Without a converter, object id info can't be produced, so the superclass tooltip is used
		// for every element.
		if (toStringConverter == null)
			return super.getToolTipText(element);
		if (element != null && element instanceof Field) {
			Field f = (Field)element;
			// Only OBJECT_ID fields get converter info; fields of every other type use the
			// superclass tooltip.
			if (f.getType() == FieldType.OBJECT_ID)
				return toStringConverter.getObjectIdInfo(f.getValue());
			else
				return super.getToolTipText(element);
		}
		else
			return super.getToolTipText(element);
	}
}
