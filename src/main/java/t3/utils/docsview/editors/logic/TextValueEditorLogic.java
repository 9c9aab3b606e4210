package t3.utils.docsview.editors.logic;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import t3.utils.json.JsonParseException;

/**
 * Reusable logic to provide a concrete editor implementation for a custom control.  
 * <p>
 * Derived classes should implement getValue() and setValue() to provide the overrides for editor specific behaviour.
 * </p>
 * @param <T> the object type associated with this editor
 */
public abstract class TextValueEditorLogic<T> {

	/**
	 * Decimal formatting symbols using English locale (since decimal separators and the like differ per locale but we want to interpret the input by the format we
	 * use to display, which is independent of locale).	
	 */
	public final static DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
	
	/**
	 * Converts the text in the text component to the underlying object type, for example <Double>.
	 * 
	 * @return the object type of class <T>
	 */
	public abstract T getValue(String text) throws JsonParseException;
	
	/**
	 * Sets the specified object/value into the Text using the appropriate formatting.
	 * 
	 * @param t the object of class <T>
	 * @return the formatted value
	 */	
	public abstract String setValue(T t);
	
	/** 
	 * Supplies any initial setup the textfield needs, including wiring up listeners.
	 * 
	 * @param textfield the textfield surfacing the text edits
	 */
	public void wireUp(Text textfield){
		
		// Every keystroke triggers editOccured, letting subclasses such as the date editor refresh
		// a preview.
		textfield.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				editOccured();
			}
		});
		
		textfield.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				activate();
			}
			
			public void focusLost(FocusEvent e){
				deactivate();
			}
		});
	}
	
	/** Some edit has modified the document */
	public void editOccured(){
		
	}
	
	/** The editor has been deactivated from active usage and should tidy up (e.g. dispose of tooltip) */
	public void deactivate(){
		
	}
	
	/** The editor has been activated for use */
	public void activate(){
		
	}

	/** 
	 * Formats the given Number so it has at least one fraction digit or not, based on forceMinimumFractionDigit.
	 * 
	 * @param number the number to format as String
	 * @param forceMinimumFractionDigit whether at least one fraction digit is always shown
	 * @return the formatted number as String
	 */	
	final protected String formatNumber(Number number, boolean forceMinimumFractionDigit) {
		// The "#." pattern always shows the decimal separator, so integers format as "5." unless
		// the caller removes it.
		DecimalFormat decimalFormatter = new DecimalFormat("#.", DECIMAL_FORMAT_SYMBOLS);
		
		decimalFormatter.setMinimumFractionDigits(forceMinimumFractionDigit ? 1 : 0);
		
		//show the full precision of the value
		decimalFormatter.setMaximumFractionDigits(340); 
		return decimalFormatter.format(number);
	}
}
