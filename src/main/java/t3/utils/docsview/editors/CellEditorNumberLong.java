/*
 * Text cell editor for 64-bit integers, built on the shared int/long editor logic.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

public class CellEditorNumberLong extends TraversableTextCellEditor {

	public CellEditorNumberLong(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// Passing false selects the long mode; CellEditorNumberInt passes true.
		return new EditorLogicNumberIntLong(false);
	}

}
