/*
 * Validates JSON text, signalling invalid input by throwing JsonParseException.
 */
package t3.utils.json;

public interface JsonValidationCallback {
	boolean validateJson(final String json) throws JsonParseException;
}
