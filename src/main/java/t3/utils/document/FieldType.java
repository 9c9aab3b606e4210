/*
 * Lists the value types a document field can hold, plus several types used only by the GUI. It
 * converts between those types, their display labels and BSON type numbers. fromString and
 * toString are near inverses, so a label that toString produces parses back to the same constant.
 * The exception is the three constants that have no label. getMongoTypeId maps each stored type to
 * its number and every other type to 0.
 */
package t3.utils.document;

public enum FieldType {
	NULL,
	OBJECT_ID,
	DBREF,
	OBJECT,
	ARRAY,
	STRING,
	NUMBER,
	NUMBER_INT,
	NUMBER_LONG,
	BOOLEAN,
	DATE,
	TIMESTAMP,
	CODE,
	CODE_WITH_SCOPE,
	REGEX,
	BINARY,
	SYMBOL,
	MIN_KEY,
	MAX_KEY,
	UNDEFINED,
	UNKNOWN,
	DOCUMENT,  // These are used outside of MongoDB in the GUI but important enough to have here
	COLLECTION,
	MULTIPLE,
	UNSPECIFIED_ARRAY_ELEMENT,  // used if a path includes a top-level array, but the user doesn't know the index
	ARRAY_DOCUMENT,
	ALL_TEXT_FIELDS;
	
	/**
	 * Labels are matched case-sensitively against the same strings that toString produces. A null
	 * argument throws NullPointerException because s.equals is called on it, and a lower-case
	 * label such as "object" falls through to UNKNOWN.
	 */
	public static FieldType fromString(String s) {
		if ( s.equals("Object") ) {
			return OBJECT;
		}
		else if ( s.equals("Array") ) {
			return ARRAY;
		}
		else if ( s.equals("Double") ) {
			return NUMBER;
		}
		else if ( s.equals("Int32") ) {
			return NUMBER_INT;
		}
		else if ( s.equals("Int64") ) {
			return NUMBER_LONG;
		}
		else if ( s.equals("String") ) {
			return STRING;
		}
		else if ( s.equals("ObjectId") ) {
			return OBJECT_ID;
		}
		else if ( s.equals("Null") ) {
			return NULL;
		}
		else if ( s.equals("Reference") ) {
			return DBREF;
		}
		else if ( s.equals("Bool") ) {
			return BOOLEAN;
		}
		else if ( s.equals("Date") ) {
			return DATE;
		}
		else if ( s.equals("Timestamp") ) {
			return TIMESTAMP;
		}
		else if ( s.equals("Code") ) {
			return CODE;
		}
		else if ( s.equals("Code (with scope)") ) {
			return CODE_WITH_SCOPE;
		}
		else if ( s.equals("RegEx") ) {
			return REGEX;
		}
		else if ( s.equals("Binary") ) {
			return BINARY;
		}
		else if ( s.equals("Undefined") ) {
			return UNDEFINED;
		}
		else if ( s.equals("Symbol") ) {
			return SYMBOL;
		}
		else if ( s.equals("Min key") ) {
			return MIN_KEY;
		}
		else if ( s.equals("Max key") ) {
			return MAX_KEY;
		}
		else if ( s.equals("Unknown") ) {
			return UNKNOWN;
		}
		else if ( s.equals("Document") ) {
			return DOCUMENT;
		}
		else if ( s.equals("Collection") ) {
			return COLLECTION;
		}
		else if ( s.equals("...") ) {
			return MULTIPLE;
		}
		else {
			// Any label not matched above, including the "(unknown)" fallback from toString, gives
			// UNKNOWN rather than an exception.
			return UNKNOWN;
		}
	}

	/**
	 * Used for display purposes.
	 *
	 * @see java.lang.Enum#toString()
	 */
	public String toString() {
		// This override changes only the display label. name() and valueOf still use the constant
		// identifiers, so code that stores a label must read it back with fromString, not valueOf.
		if (this.equals(OBJECT)) { return "Object"; }
		else if (this.equals(ARRAY)) { return "Array"; }
		else if (this.equals(NUMBER)) { return "Double"; }
		else if (this.equals(NUMBER_INT)) { return "Int32"; }
		else if (this.equals(NUMBER_LONG)) { return "Int64"; }
		else if (this.equals(STRING)) { return "String"; }
		else if (this.equals(OBJECT_ID)) { return "ObjectId"; }
		else if (this.equals(NULL)) { return "Null"; }
		else if (this.equals(DBREF)) { return "Reference"; }
		else if (this.equals(BOOLEAN)) { return "Bool"; }
		else if (this.equals(DATE)) { return "Date"; }
		else if (this.equals(TIMESTAMP)) { return "Timestamp"; }
		else if (this.equals(CODE)) { return "Code"; }
		else if (this.equals(CODE_WITH_SCOPE)) { return "Code (with scope)"; }
		else if (this.equals(REGEX)) { return "RegEx"; }
		else if (this.equals(BINARY)) { return "Binary"; }
		else if (this.equals(UNDEFINED)) { return "Undefined"; }
		else if (this.equals(SYMBOL)) { return "Symbol"; }
		else if (this.equals(MIN_KEY)) { return "Min key"; }
		else if (this.equals(MAX_KEY)) { return "Max key"; }
		else if (this.equals(UNKNOWN)) { return "Unknown"; }
		else if (this.equals(DOCUMENT)) { return "Document"; }
		else if (this.equals(COLLECTION)) { return "Collection"; }
		else if (this.equals(MULTIPLE)) { return "..."; }
		else { 
			// Reached only by UNSPECIFIED_ARRAY_ELEMENT, ARRAY_DOCUMENT and ALL_TEXT_FIELDS, which
			// have no label.
			return "(unknown)";
		}
	}

	/**
	 * Returns the BSON type number of this type, or 0 if there is none.
	 */
	public int getMongoTypeId() {
		switch (this) {
			case NULL:			 return  10;
			case OBJECT_ID:		 return  7;
			case DBREF:			 return  12;
			case OBJECT:		 return  3;
			case ARRAY:			 return  4;
			case STRING:		 return  2;
			case NUMBER:		 return  1;
			case NUMBER_INT:	 return  16;
			case NUMBER_LONG:	 return  18;
			case BOOLEAN:		 return  8;
			case DATE:			 return  9;
			case TIMESTAMP:		 return  17;
			case CODE:			 return  13;
			case CODE_WITH_SCOPE :return 15;
			case REGEX:			 return  11;
			case BINARY:		 return  5;
			case SYMBOL:		 return  14;
			case MIN_KEY:		 return  255;
			case MAX_KEY :		 return  127;
			case UNDEFINED:		 return  6;
			// UNKNOWN and the GUI-only constants from DOCUMENT to ALL_TEXT_FIELDS land here, so 0
			// means the type has no stored counterpart.
			default :
				return 0;
		}
	}
}
