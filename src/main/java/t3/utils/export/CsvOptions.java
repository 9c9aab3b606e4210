package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.FieldType;

/**
 * Settings shared by CSV export and import; the public fields are set directly by callers.
 */
public class CsvOptions
{
	public char delimiter = ','; 
	public char encapsulator = '"'; 
	public boolean isEscapeControlChars = true;
	public boolean isLeaveNullEmpty = true;
	public boolean isAddColHeaders = true;
	public List<String> selectedFields = new ArrayList<String>();	
	
	public boolean noArrays = false;
	public boolean noNestedFields = false;
	
	public final String dotReplacement = "_";
	
	public Boolean[] skipFields;
	public Boolean[] ignoredFields;
	public FieldType[] fieldTypes;
	public boolean noHeader = false;
	public int skipLines = 0;
	public ArrayList<String> csvHeaders = null;
	
	/**
	 * Set when the file could not be parsed as CSV, so the content is read as plain lines instead.
	 */
	public boolean parseError = false;
	
	public boolean trimLeadingSpaces = false;
	public boolean trimTrailingSpaces = false;
	
	public boolean isUnixLF = true;
}
