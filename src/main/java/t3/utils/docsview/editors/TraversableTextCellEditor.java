/*
 * A text cell editor that routes conversion through a TextValueEditorLogic: doSetValue renders the
 * incoming value to text through the logic, and doGetValue parses the edited text back. The logic
 * object comes from the overridable createEditorLogic and is attached to the Text control in
 * createControl, so subclasses choose the conversion by overriding that factory. The logic is also
 * deactivated together with the editor.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;

public class TraversableTextCellEditor extends TextCellEditor {
	
	protected TextValueEditorLogic textValueEditorLogic;
	private Object origVal;
	
	public TraversableTextCellEditor(Composite parent) {
		super(parent);
	}

	protected TextValueEditorLogic createEditorLogic() {
		return new EditorLogicString();
	}
	
	@Override
	protected Object doGetValue() {
		final String inputText = super.doGetValue().toString();
		Object retVal;
		
		try {
			retVal = textValueEditorLogic.getValue(inputText);
		} catch (JsonParseException ex){
			// On a parse error the value given to the last doSetValue is returned, so the cell
			// keeps its old value. The message box is skipped once the control is gone.
			retVal = origVal;
			if (getControl() != null && !getControl().isDisposed()) {
				MessageDialog.openInformation(
		    			getControl().getShell(), 
		    			"Input Parse Error", 
		    			"Invalid input: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			}
		}
		return retVal;
	}
	
	
	/**
	 * Remembers the original value and shows its text form produced by the editor logic.
	 */
	@Override
	protected void doSetValue(Object value) {
		origVal = value;
		super.doSetValue(textValueEditorLogic.setValue(value));
	}
	
	@Override
	protected Control createControl(Composite parent) {
		Control ctrl = super.createControl(parent);
		// The logic exists only after the control is built, and doSetValue and doGetValue both
		// depend on it.
		textValueEditorLogic = createEditorLogic();
		textValueEditorLogic.wireUp((Text)ctrl);
		return ctrl;
	}
	
	@Override
	protected void keyReleaseOccured(final KeyEvent keyEvent) {
		super.keyReleaseOccured(keyEvent);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		if(textValueEditorLogic != null) {
			textValueEditorLogic.deactivate();
		}
	}

}
