/*
 * Text cell editor for date values; all date handling is delegated to the editor logic created
 * here.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicDate;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

public class CellEditorDate extends TraversableTextCellEditor {

	public CellEditorDate(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicDate();
	}

}
