package t3.utils.docsview;

/**
 * Ways to copy a selected item.
 */
public enum CopyFormat {
	VALUE_AS_TEXT,	// value as text
	VALUE,			// value, maintaining any type
	FIELD	// field name
}
