package t3.utils.docsview.editors.logic;

import t3.utils.StringHelpers;
import t3.utils.document.FieldType;

/**
 * Editor logic providing support for int or long value, parsed using the textfield input.
 * 
 */
public class EditorLogicNumberIntLong extends TextValueEditorLogic<Number> {

	private final boolean isInt;
	private Number originalValue;
	
	/**
	 * When the user types in a value into the editor we need to change the field type appropriately. Since the editor may have determined it's field type
	 * to be NUMBER_INT or NUMBER_LONG (more likely for large numbers), but the user may have changed the actual value to not be an int/long (eg 1.23456), uses logic to choose the correct int, long or float/double type.
	 * 
	 */
	public static FieldType changeFieldType(Object value, FieldType fieldType){
		// Only int and long fields are retyped; other types pass through unchanged, as does a
		// value of any other class.
		if ( fieldType == FieldType.NUMBER_INT || fieldType == FieldType.NUMBER_LONG){
			if (value instanceof Double){
				fieldType = FieldType.NUMBER;
			}else if (value instanceof Integer){
				fieldType = FieldType.NUMBER_INT;
			}else if (value instanceof Long){
				fieldType = FieldType.NUMBER_LONG;
			}
		}
		return fieldType;
	}

	/**
	 */
	public EditorLogicNumberIntLong(boolean isInt) {
		this.isInt = isInt;
	}
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#getValue(java.lang.String)
	@Override
	public Number getValue(String valueAsText){
		
		// Integer is tried first for int editors so small values keep an Integer; values beyond
		// int range fall through to Long.
		if (isInt){
			try{
				return Integer.valueOf(valueAsText);
			}catch (NumberFormatException ex){
			}
		}
		
		try{
			return Long.valueOf(valueAsText);
		}catch (NumberFormatException ex){
		
			//caller can check if the result is integral (or long!)
			try{
				// A decimal input comes back as a Double, which changeFieldType turns into a
				// NUMBER field type.
				return Double.valueOf(valueAsText);
			}catch (NumberFormatException ex1){
				return originalValue;
			}
		}
	}
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#setValue(java.lang.Object)
	@Override
	public String setValue(Number value){
		originalValue = value;
		
		String valueAsText = formatNumber(value, false);
		
		//drop a trailing decimal separator left by the format
		if (StringHelpers.endsWith(valueAsText, DECIMAL_FORMAT_SYMBOLS.getDecimalSeparator())){
			return valueAsText.substring(0, valueAsText.length() -1);
		}
		
		return valueAsText;
	}
}
