/*
 * Converts between Boolean values and the text in an editor's Text field, with true, false, yes
 * and no offered as auto-completions; affirmative shortcuts are checked first, then Boolean's own
 * string parsing decides.
 */
package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

import t3.utils.gui.AutoCompleteExtension;
import t3.utils.gui.TextAdapter;

/**
 * Editor logic providing support for a Boolean value, using the textfield input.
 * 
 * 
 */
public class EditorLogicBoolean extends TextValueEditorLogic<Boolean> {

	/** The auto-complete words */
	private String autoCompleteWords[] = {"true", "false", "yes", "no"};
	
	/** The Text */
	private Text text;
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#wireUp(org.eclipse.swt.widgets.Text)
	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
		
		this.text = text;

		new AutoCompleteExtension(text, new TextAdapter(), autoCompleteWords);
	}


	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#getValue(java.lang.String)
	@Override
	public Boolean getValue(String input) {
		if (null == input){
			// A null input reads as false rather than throwing.
			return false;
		}
		
		input = input.toLowerCase();
		
		if (input.equals("1") || (input.equals("yes")) || input.equals("y") || input.equals("t")){
			return true;
		}
		
		// Only "true" parses to true here, so "no", "0" or "" all give false.
		return new Boolean(input);
	}


	@Override
	public String setValue(Boolean value) {
		// A null value displays as "false", matching how getValue treats null.
		String boolStr = "false";
		if (value != null){
			boolStr = value.toString();
		}
		return boolStr;
	}
}
