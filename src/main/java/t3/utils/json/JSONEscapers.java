package t3.utils.json;

import com.google.common.escape.ArrayBasedCharEscaper;
import com.google.common.escape.CharEscaper;

import java.util.HashMap;
import java.util.Map;

public class JSONEscapers {

  private static final char PRINTABLE_ASCII_MIN = 0x20; // ' '
  private static final char PRINTABLE_ASCII_MAX = 0xFF;
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  public static final CharEscaper STRING_ESCAPER_DISPLAY;
  public static final CharEscaper STRING_ESCAPER_MULTILINE_EDITOR;
  public static final CharEscaper STRING_ESCAPER_REGEX;
  public static final CharEscaper STRING_ESCAPER_EXPORT;
  public static final CharEscaper STRING_ESCAPER_JS_STRING;
  public static final CharEscaper REGEX_QUOTE_ESCAPER;
  
  static {
	  
	Map<Character, String> displayMap = new HashMap<Character, String>();
	displayMap.put(Character.valueOf('\b'), "\\b");
	displayMap.put(Character.valueOf('\t'), "\\t");
	displayMap.put(Character.valueOf('\n'), "\\n");
	displayMap.put(Character.valueOf('\f'), "\\f");
	displayMap.put(Character.valueOf('\r'), "\\r");
	displayMap.put(Character.valueOf('\\'), "\\\\");
	// Generate unsafe mapping for C1 control code range
	addUnsafe007f_009f(displayMap);
	STRING_ESCAPER_DISPLAY = new ArrayBasedCharEscaper(displayMap, PRINTABLE_ASCII_MIN, '\uffff') {
	    protected char[] escapeUnsafe(char c) {
	        return asUnicodeHexEscape(c);
	    }
	};
	
	// Whitespace controls map to themselves, so tabs and line breaks stay as real characters while
	// backslashes and the other controls are still escaped.
	Map<Character, String> multilineMap = new HashMap<Character, String>();
	multilineMap.put(Character.valueOf('\b'), "\b");
	multilineMap.put(Character.valueOf('\t'), "\t");
	multilineMap.put(Character.valueOf('\n'), "\n");
	multilineMap.put(Character.valueOf('\f'), "\f");
	multilineMap.put(Character.valueOf('\r'), "\r");
	multilineMap.put(Character.valueOf('\\'), "\\\\");
	// Generate unsafe mapping for C1 control code range
	addUnsafe007f_009f(multilineMap);
	STRING_ESCAPER_MULTILINE_EDITOR = new ArrayBasedCharEscaper(multilineMap, PRINTABLE_ASCII_MIN, '\uffff') {
	    protected char[] escapeUnsafe(char c) {
	        return asUnicodeHexEscape(c);
	    }
	};	
	
	Map<Character, String> regexMap = new HashMap<Character, String>();
	regexMap.put(Character.valueOf('\b'), "\\b");
	regexMap.put(Character.valueOf('\t'), "\\t");
	regexMap.put(Character.valueOf('\n'), "\\n");
	regexMap.put(Character.valueOf('\f'), "\\f");
	regexMap.put(Character.valueOf('\r'), "\\r");
	regexMap.put(Character.valueOf('\\'), "\\\\");
	// Unlike the display map, this one also escapes '/' as \/.
	regexMap.put(Character.valueOf('/'), "\\/");
	// Generate unsafe mapping for C1 control code range
	addUnsafe007f_009f(regexMap);	
    STRING_ESCAPER_REGEX = new ArrayBasedCharEscaper(regexMap, PRINTABLE_ASCII_MIN, PRINTABLE_ASCII_MAX) {
        protected char[] escapeUnsafe(char c) {
            return asUnicodeHexEscape(c);
        }
    };

    Map<Character, String> exportMap = new HashMap<Character, String>();
    exportMap.put(Character.valueOf('\b'), "\\b");
    exportMap.put(Character.valueOf('\t'), "\\t");
    exportMap.put(Character.valueOf('\n'), "\\n");
    exportMap.put(Character.valueOf('\f'), "\\f");
    exportMap.put(Character.valueOf('\r'), "\\r");
    exportMap.put(Character.valueOf('\\'), "\\\\");
    // Adds the double quote, escaped as \", to the display set.
    exportMap.put(Character.valueOf('"'), "\\\"");
	// Generate unsafe mapping for C1 control code range
    addUnsafe007f_009f(exportMap);
    STRING_ESCAPER_EXPORT = new ArrayBasedCharEscaper(exportMap, PRINTABLE_ASCII_MIN, '\uffff') {
        protected char[] escapeUnsafe(char c) {
            return asUnicodeHexEscape(c);
        }
    };
    
    Map<Character, String> jsStrMap = new HashMap<Character, String>();
    // Control characters get a doubled backslash, so a newline becomes the three characters \\n
    // rather than \n; the backslash itself still becomes two backslashes.
    jsStrMap.put(Character.valueOf('\b'), "\\\\b");
    jsStrMap.put(Character.valueOf('\t'), "\\\\t");
    jsStrMap.put(Character.valueOf('\n'), "\\\\n");
    jsStrMap.put(Character.valueOf('\f'), "\\\\f");
    jsStrMap.put(Character.valueOf('\r'), "\\\\r");
    jsStrMap.put(Character.valueOf('\\'), "\\\\");
    jsStrMap.put(Character.valueOf('"'), "\\\"");
    jsStrMap.put(Character.valueOf('\''), "\\'");
	// Generate unsafe mapping for C1 control code range
    addUnsafe007f_009f(jsStrMap);
    STRING_ESCAPER_JS_STRING = new ArrayBasedCharEscaper(jsStrMap, PRINTABLE_ASCII_MIN, '\uffff') {
        protected char[] escapeUnsafe(char c) {
            return asUnicodeHexEscape(c);
        }
    };
    

    // Prefixes each regex metacharacter with a backslash; this map gets no DEL or C1 entries, so
    // those characters pass unchanged, and only characters below 0x20 go through escapeUnsafe.
    Map<Character, String> regexQuoteMap = new HashMap<>();
    regexQuoteMap.put(Character.valueOf('-'), "\\-");
    regexQuoteMap.put(Character.valueOf('['), "\\[");
    regexQuoteMap.put(Character.valueOf(']'), "\\]");
    regexQuoteMap.put(Character.valueOf('/'), "\\/");
    regexQuoteMap.put(Character.valueOf('{'), "\\{");
    regexQuoteMap.put(Character.valueOf('}'), "\\}");
    regexQuoteMap.put(Character.valueOf('('), "\\(");
    regexQuoteMap.put(Character.valueOf(')'), "\\)");
    regexQuoteMap.put(Character.valueOf('*'), "\\*");
    regexQuoteMap.put(Character.valueOf('+'), "\\+");
    regexQuoteMap.put(Character.valueOf('?'), "\\?");
    regexQuoteMap.put(Character.valueOf('.'), "\\.");
    regexQuoteMap.put(Character.valueOf('\\'), "\\\\");
    regexQuoteMap.put(Character.valueOf('^'), "\\^");
    regexQuoteMap.put(Character.valueOf('$'), "\\$");
    regexQuoteMap.put(Character.valueOf('|'), "\\|");
    REGEX_QUOTE_ESCAPER = new ArrayBasedCharEscaper(regexQuoteMap,  PRINTABLE_ASCII_MIN, '\uffff') {
        protected char[] escapeUnsafe(char c) {
            return asUnicodeHexEscape(c);
        }
    };
  }
	  
  private static char[] asUnicodeHexEscape(char c) {
    int cInt = c;
    char[] r = new char[6];
    // Set first two characters
    r[0] = '\\';
    r[1] = 'u';
    // Set bottom 4 characters
    r[5] = HEX_DIGITS[cInt & 0x0F];
    cInt >>>= 4;
    r[4] = HEX_DIGITS[cInt & 0x0F];
    cInt >>>= 4;
    r[3] = HEX_DIGITS[cInt & 0x0F];
    cInt >>>= 4;
    r[2] = HEX_DIGITS[cInt & 0x0F];
    return r;
  }
  
  /**
   * Covers 0x7F through 0x9F inclusive, 33 characters; the loop ends when c reaches 0xA0.
   */
  private static void addUnsafe007f_009f(Map<Character, String> escMap) {
	for (char c = 0x007F; c <= 0x009F; c++) {
	    escMap.put(Character.valueOf(c), new String(asUnicodeHexEscape(c)));
	}
  }
}
