/*
 * Text cell editor for 32-bit integers, built on the shared int/long editor logic.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumberIntLong;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

public class CellEditorNumberInt extends TraversableTextCellEditor {

	public CellEditorNumberInt(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// The true flag is the only difference from CellEditorNumberLong, which passes false to
		// the same logic class.
		return new EditorLogicNumberIntLong(true);
	}

}
