/*
 * Cell editor for strings that can open a richer editor through the given provider.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.widgets.Composite;

import t3.utils.document.FieldType;

public class CellEditorString extends TraversableTextDialogCellEditor {

	public CellEditorString(Composite parent, CellEditorProvider cellEditorProvider) {
		// STRING is passed so the provider is asked for its text-oriented editors.
		super(parent, FieldType.STRING, cellEditorProvider);//pass in "text-oriented" field type
	}

}
