package t3.utils.docsview.editors.logic;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.OperatingSystem;
import t3.utils.datetime.Formatters;
import t3.utils.gui.ToolTipFactory;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

/**
 * Displays a tooltip under the editor text box showing the value the user's input translates to.
 * 
 */
public class EditorLogicDate extends TextValueEditorLogic<Date>{

	/** The Text */
	private Text text;
	
	/** The original value */
	protected Date originalValue = new Date();
	
	protected ToolTip toolTip;
	
	/** The default format with milliseconds */
	protected DateTimeFormatter formatterDefault;
	
	/** The simple format */
	protected DateTimeFormatter formatterSimple;
	
	/** ISO UTC */
	protected DateTimeFormatter formatterIsoUTC;
	
	/** ISO offset */
	protected DateTimeFormatter formatterIsoOffset;
	
	/** ISO UTC no millis */
	protected DateTimeFormatter formatterIsoUTCNoMillis;
	
	/** ISO offset no milis */
	protected DateTimeFormatter formatterIsoOffsetNoMillis;
	
	/** Date only */
	protected DateTimeFormatter formatterDateOnly;

	/** ISO8601 Date-only */
	protected DateTimeFormatter formatterIsoDateOnly;
	
	/** Format for the tooltip */
	protected String toolTipMessageFormat;

	/**
	 */
	public EditorLogicDate() {
		
		formatterDefault = Formatters.getDefaultFormatterWithMilliseconds(AppProperties.INSTANCE.getDateDisplayTimeZone());
		formatterSimple = Formatters.getDefaultFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
		
		formatterIsoUTC = Formatters.getIsoUTCFormatter();
		formatterIsoOffset = Formatters.getIsoWithOffsetFormatter();
		formatterIsoUTCNoMillis = Formatters.getIsoUTCFormatterNoMillis();
		formatterIsoOffsetNoMillis = Formatters.getIsoWithOffsetFormatterNoMillis();
		
		formatterDateOnly = Formatters.getDefaultDateFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
		formatterIsoDateOnly = Formatters.getIsoDateOnlyFormatter(); 
	
		if (OperatingSystem.isWindows()){
			//special formatting to align columns
			toolTipMessageFormat = "Local:\t %s %nISO:\t %s %nRAW:\t %s ";
		}else{
			toolTipMessageFormat = "Local: %s %nISO:   %s %nRAW:   %s ";
		}
	}

	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#wireUp(org.eclipse.swt.widgets.Text)
	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
		
		this.text = text;
	
		//if ESCAPE is pressed while the tooltip is visible, consume it and only close the tooltip
		text.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {

				// Without consuming the event, ESCAPE would also cancel the cell edit while the
				// user only meant to dismiss the tooltip.
				if (e.detail == SWT.TRAVERSE_ESCAPE){
					if (null != toolTip && toolTip.getVisible()){
						e.doit = false;   //consume
						deactivate();	  //close tooltip
					}
				}
			}
		});;
	}
	
	@Override
	public void editOccured() {
		updateToolTipMessage();
	}
	

	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#getValue(java.lang.String)
	@Override
	public Date getValue(String valueAsText){
		// Unparseable text keeps the value shown when editing began rather than failing the edit.
		DateTime valueAsDateTime = parseInput(valueAsText);
		if (null == valueAsDateTime){
			return originalValue;
		}

		return valueAsDateTime.toDate();
	}

	
	// (non-Javadoc)
	// @see t3.utils.docsview.editors.logic.TextValueEditorLogic#setValue(java.lang.Object)
	@Override
	public String setValue(Date value) {
		if (value == null){
			return ""; 
		}
		// Remembered so that bad input in getValue falls back to it.
		originalValue = value;
		
		DateTime dateTime = Formatters.convertToTimeZone(originalValue, AppProperties.INSTANCE.getDateDisplayTimeZone());
		
		if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO){
			// Exactly "UTC" prints with the UTC ISO form; any other zone name uses the offset
			// form.
			if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals("UTC")){
				return formatterIsoUTC.print(dateTime);
			}else{
				return formatterIsoOffset.print(dateTime);
			}
		}else{
			return formatterDefault.print(dateTime);
		}
	}

	@Override
	public void activate() {
		
		// The tooltip is disposed on every deactivate, so each activation after a focus loss
		// creates a new one.
		if (null == toolTip){
			toolTip = ToolTipFactory.createManualToolTip(text, "Your input evaluates to:", "");	
		}else{
			ToolTipFactory.updateToolTipPosition(toolTip, text);
		}
		
		updateToolTipMessage(); //we may display the previous text from the last re-open if the details have changed, so update
		
		toolTip.setVisible(true);
	}
	
	@Override
	public void deactivate() {
		// Disposing and dropping the reference ensures activate and updateToolTipMessage never
		// touch a disposed tooltip.
		if (null != toolTip && ! toolTip.isDisposed()){
			toolTip.setVisible(false);
			toolTip.dispose();
			toolTip = null;
		}
	}
	
	/** Updates the tooltip message to contain the latest date interpretation */
	private void updateToolTipMessage(){
		// Edits made while the editor is inactive have no tooltip to update.
		if (null == toolTip){
			return;
		}
		
		DateTime inputAsDateTime = parseInput(text.getText());
		
		String simple = "<unknown>"; 
		String iso = simple;
		String millis = simple;
		
		if (null != inputAsDateTime){
			// The local line uses the JVM default zone, not the configured display zone.
			DateTime dateTimeLocal = new DateTime(inputAsDateTime.getMillis());				//local
			DateTime dateTimeUTC = new DateTime(inputAsDateTime.getMillis(), DateTimeZone.UTC);		//utc
			
			simple = formatterSimple.print(dateTimeLocal);
			iso = formatterIsoUTC.print(dateTimeUTC);
			millis = Long.toString(inputAsDateTime.getMillis()) + " ms";
		}
		
		toolTip.setMessage(String.format(toolTipMessageFormat, simple, iso, millis));
		
		//refresh to fit new content
		toolTip.setVisible(false);	
		toolTip.setVisible(true);
	}

	/**
	 * Parses the input text to datetime 
	 */
	private DateTime parseInput(String input){
		DateTime inputAsDateTime = null;

		// Formats are tried in order and the first that parses wins, so an input matching several
		// formats is read by the earliest; an input none accepts returns null.
		input = input.trim();
		
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterDefault.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterSimple.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterIsoUTC.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterIsoUTCNoMillis.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterIsoOffset.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterIsoOffsetNoMillis.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterIsoDateOnly.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			try{inputAsDateTime = formatterDateOnly.parseDateTime(input);}catch (IllegalArgumentException e){}
		}
		if (null == inputAsDateTime){
			// fall back to a number of milliseconds since the epoch
			try{
				// Example: "0" parses as the epoch, 1970-01-01T00:00:00Z; NumberFormatException is
				// a subclass of IllegalArgumentException, so it is caught here.
				Long milliseconds = Long.valueOf(input);
				inputAsDateTime = new DateTime(milliseconds);
			}catch (IllegalArgumentException e){}
		}	
		
		return inputAsDateTime;
	}
}
