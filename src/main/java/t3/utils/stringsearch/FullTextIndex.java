package t3.utils.stringsearch;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Token-based search over keyed documents. Implementations normalize tokens on both store and
 * query.
 */
public interface FullTextIndex {

	/**
	 * Normalizes and stores the tokens of the documents. Past results are
	 * expunged by this action.
	 *
	 * @param documents
	 *            documents to store, as key and tokens
	 */
	public <TKey, TValue extends Collection<String>> void store(Collection<Map.Entry<TKey, TValue>> documents);

	/**
	 * Query full text index and return its result.
	 *
	 * @param text
	 *            query tokens
	 * @return ranked substring query result.
	 */
	public List<Object> query(Collection<String> text);

}
