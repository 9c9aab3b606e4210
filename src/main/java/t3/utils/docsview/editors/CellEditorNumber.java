/*
 * Text cell editor for generic numbers; parsing and formatting come from the number editor logic
 * it creates.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicNumber;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

public class CellEditorNumber extends TraversableTextCellEditor {

	
	public CellEditorNumber(Composite parent) {
		super(parent);
	}

	@Override
	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicNumber();
	}
	

}
