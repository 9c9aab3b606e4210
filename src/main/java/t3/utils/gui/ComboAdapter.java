/*
 * Implements ControlAdapter for Combo widgets by casting each control to Combo, so generic code
 * such as the autocomplete listener can read and set its text and selection.
 */
package t3.utils.gui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

public class ComboAdapter implements ControlAdapter {
	@Override
	public String getControlContents(Control control) {
		return ((Combo) control).getText();
	}

	@Override
	public Point getControlSelection(Control control) {
		return ((Combo) control).getSelection();
	}

	@Override
	public void setControlContents(Control control, String content) {
		Combo combo = (Combo) control;
		// An existing item is selected by index when content matches one exactly; otherwise the
		// content is set as free text.
		int index = combo.indexOf(content);
		if (index != -1) {
			combo.select(index);
			return;
		}
		combo.setText(content);
	}

	@Override
	public void setControlSelection(Control control, int start, int end) {
		((Combo) control).setSelection(new Point(start, end));
	}
}
