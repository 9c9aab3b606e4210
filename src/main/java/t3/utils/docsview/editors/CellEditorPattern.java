/*
 * Cell editor that edits regular expression values in a dialog and shows them as text in the cell.
 */
package t3.utils.docsview.editors;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

public class CellEditorPattern extends TraversableDialogCellEditor {

	public CellEditorPattern(Composite parent) {
		super(parent);
	}
	
	@Override
	protected Object openDialog(Control cellEditorWindow) {
		DialogEditorPattern dialog = new DialogEditorPattern(getControl().getShell(), null);
		Object value = getValue();
		if (null==value) {
			value = Pattern.compile("");
		}
		if (!(value instanceof Pattern)) {
			Logger.error("Unexpected class returned as value. Expected Pattern got {0}", value.getClass());
			return null;
		}
		dialog.setContent((Pattern)value);
		int dialogResult = dialog.open();
		if (Dialog.OK==dialogResult) {
			return dialog.getContent();
		}
		return null;
	}

	@Override
	protected void updateContents(Object value) {
		// Values that are not a Pattern, including null, pass null to the superclass as the cell
		// text.
		String asString = null;
		if (value!=null && value instanceof Pattern) {
			asString = value.toString();
		}
		super.updateContents(asString);
	}
	

}
