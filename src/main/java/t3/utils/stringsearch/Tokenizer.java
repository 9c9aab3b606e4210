package t3.utils.stringsearch;

import java.util.Collection;

/**
 * Strategy for turning raw text into tokens, for example for a FullTextIndex.
 */
public interface Tokenizer {
	/**
	 * Splits string into tokens
	 * 
	 * @param text
	 *            string to tokenize
	 * @return list of tokens
	 */
	public Collection<String> tokenize(String text);
}
