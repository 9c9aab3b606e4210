package t3.utils.docsview.editors.logic;

import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;

/**
 * Editor logic providing support for a String value, using the textfield input.
 * 
 */
public class EditorLogicString extends TextValueEditorLogic<String> {
	
	/** String parse */
    private static JsonParser jsonParser = new JsonParser();
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#getValue(java.lang.String)
	@Override
	public String getValue(String valueAsText) throws JsonParseException{
		// Input is read as the body of a JSON string, so escapes typed by the user are decoded and
		// a malformed escape raises JsonParseException.
		return jsonParser.parseJsonString(valueAsText);
	}
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#setValue(java.lang.Object)
	@Override
	public String setValue(String value){
		// Escaped for display so getValue's JSON parsing reads it back to the same string.
		return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(value);
	}
}
