/*
 * An in-memory full-text index. store replaces everything with one normalized token set per key,
 * and query ranks keys by how the normalized query tokens match their stored words. Both public
 * methods synchronize on the instance, so a query never sees a map that is only half rebuilt. The
 * same normalization (lowercase, trim, drop empty, deduplicate) is applied on both sides so that
 * stored words and query tokens compare alike.
 */
package t3.utils.stringsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultFullTextIndex implements FullTextIndex {
	/**
	 * Insertion order is kept, so an empty query returns keys in store order and equal-ranked
	 * results keep that order too, because the sort below is stable on this ordered stream.
	 */
	private final Map<Object, Set<String>> dataSet = new LinkedHashMap<>();
	
	@Override
	public synchronized <TKey, TValue extends Collection<String>> void store(Collection<Map.Entry<TKey, TValue>> documents) {
		dataSet.clear();
		documents.forEach(entry -> {
			Set<String> tokens = postProcessTokens(entry.getValue());
			// A document whose tokens all normalize to empty is left out entirely; a repeated key
			// overwrites the earlier entry's tokens.
			if (!tokens.isEmpty()) {
				dataSet.put(entry.getKey(), tokens);
			}
		});
	}
	
	private static class RankedResult implements Comparable<RankedResult> {
		public double substrRank;
		public int exactRank;
		public Object resultKey;
		
		public RankedResult(int exactRank, double substrRank, Object resultKey) {
			super();
			this.exactRank = exactRank;
			this.substrRank = substrRank;
			this.resultKey = resultKey;
		}

		@Override
		public int compareTo(RankedResult o) {
			// The arguments are swapped so that higher ranks sort first, and exact matches outrank
			// any substring score: (2 exact, 0.1) comes before (1 exact, 0.9).
			int res = Double.compare(o.exactRank, exactRank);
			if (res != 0) {
				return res;
			}
			return Double.compare(o.substrRank, substrRank);
		}
	}
	
	
	@Override
	public synchronized List<Object> query(Collection<String> tokenStream) {
		Set<String> queryTokens = postProcessTokens(tokenStream);
		List<RankedResult> result = new ArrayList<>();
		
		if (queryTokens.isEmpty()) {
			// if the query is empty, all real data matches by definition
			return dataSet.keySet().stream().collect(Collectors.toList());
		}
		
		dataSet.forEach((key, value) -> {
			matchSubstrings(key, value, queryTokens).ifPresent(result::add);
		});
		
		List<RankedResult> sort = result.stream().sorted().collect(Collectors.toList());
		return sort.stream().map(x -> x.resultKey).collect(Collectors.toList());
	}

	/**
	 * Each query token adds 1 to exactRank if some word equals it. Otherwise it adds its best
	 * token/word length ratio over the words that contain it, so "cat" against {"category",
	 * "cats"} adds max(3/8, 3/4) = 0.75.
	 */
	private Optional<RankedResult> matchSubstrings(Object resultKey, Set<String> document, Set<String> queryTokens) {
		int exactRank = 0;
		double substrRank = 0;
		for (String token : queryTokens) {
			double maxSubstrRank = 0;
			for(String word: document) {
				if (word.contains(token)) {
					if (word.equals(token)) {
						exactRank++;
						// This discards any partial score already taken from earlier words, so
						// that an exact hit counts only as exact.
						maxSubstrRank = 0;
						break;
					} else {
						maxSubstrRank = Math.max(maxSubstrRank, (double) token.length() / word.length());
					}
				}
			}
			substrRank += maxSubstrRank;
		}
		// Documents in which no query token appears at all are dropped from the result.
		if (exactRank > 0 || substrRank > 0) {
			return Optional.of(new RankedResult(exactRank, substrRank, resultKey));
		}
		return Optional.empty();
	}

	private static Set<String> postProcessTokens(Collection<String> tokenStream) {
		return tokenStream.stream()
				.map(String::toLowerCase)
				.map(String::trim)
				.filter(x -> !x.isEmpty())
				.collect(Collectors.toSet());
	}

}
