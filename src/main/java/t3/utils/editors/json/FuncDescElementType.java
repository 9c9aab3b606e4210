/*
 * Names the kinds of help text element; InlineHelp colours DESCRIPTION entries dark red.
 */
package t3.utils.editors.json;

public enum FuncDescElementType {
	DESCRIPTION,
	EXAMPLE;
}
