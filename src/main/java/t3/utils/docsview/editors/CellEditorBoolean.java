/*
 * Text cell editor for boolean values; it creates the boolean editor logic and keeps a reference
 * to it.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.logic.EditorLogicBoolean;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;

public class CellEditorBoolean extends TraversableTextCellEditor {
	
	EditorLogicBoolean editorLogicBoolean;
	
	public CellEditorBoolean(Composite parent) {
		super(parent);
	}
	
	@Override
	protected TextValueEditorLogic createEditorLogic() {
		// Stored in a field as well as returned, so code in this package can reach the logic
		// instance later.
		editorLogicBoolean = new EditorLogicBoolean();
		return editorLogicBoolean;
	}

}
