package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

/**
 * Editor logic providing support for a Numeric value, using the textfield input.
 * 
 */
public class EditorLogicNumber extends TextValueEditorLogic<Double> {
	private double originalValue = 0;
	
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#getValue(java.lang.String)
	@Override
	public Double getValue(String valueAsText){
		double valueAsDouble = 0;
		try{
			valueAsDouble = Double.valueOf(valueAsText);
		}catch (NumberFormatException ex){													
			// Invalid text keeps the last value set rather than becoming zero.
			return originalValue;
		}
		return valueAsDouble;
	}
	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#setValue(java.lang.Object)
	@Override
	public String setValue(Double value){
		// Unboxing means a null value throws here.
		originalValue = value;
		return formatNumber(value, true);
	}

	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
	}
}
