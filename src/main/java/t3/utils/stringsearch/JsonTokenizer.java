/*
 * Splits JSON-like text into words by turning each of : { } [ ] , ' " into a space, splitting on
 * whitespace and dropping blank pieces. Null input gives an empty list.
 */
package t3.utils.stringsearch;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class JsonTokenizer implements Tokenizer {

	@Override
	public Collection<String> tokenize(String text) {
		if (text == null) {
			return Lists.newArrayList();
		}
		String replaceWithWhitespace = ":{}[],'\"";
		return Arrays.stream(StringUtils.replaceChars(text, replaceWithWhitespace, StringUtils.repeat(" ", replaceWithWhitespace.length())).split("\\s"))
				.map(String::trim)
				.filter(word -> StringUtils.isNotBlank(word))
				.collect(Collectors.toList());
	}

}
