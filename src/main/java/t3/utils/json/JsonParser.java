package t3.utils.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.math3.util.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.datetime.Formatters;

public class JsonParser {

	/**
	 * Input being scanned; parseJsonString assigns it, and every other method reads it without a
	 * null check.
	 */
	protected String jsonText;
	/**
	 * One function-call argument: value is the unescaped content without quotes when isString is
	 * true, otherwise the raw unquoted text.
	 */
	protected static class ParsedArgument {
		public String value;
		public boolean isString;
	}

	/**
	 * Starts at -1; moveRight turns it into 0 on its first step, while moveForward rejects any
	 * negative offset as an illegal state.
	 */
	protected int offset = -1;
	protected int currLine = 0;
	protected int currLineOffset = 0;

	/**
	 * Holds the quote character of the string moveRight is currently inside, or 0 when outside, so
	 * comment markers inside strings are not skipped.
	 */
	protected char isInsideString = 0;
	protected boolean isInsideLineComment = false;
	protected boolean isInsideBlockComment = false;
	/**
	 * Turned off by parseJsonString, and it stays off for later calls on the same instance.
	 */
	protected boolean isDetectComments = true;

	/**
	 * These three depend on a time zone and are replaced by resetTimezone; the ISO ones below are
	 * set once in the static block.
	 */
	protected static DateTimeFormatter formatterDefault;
	protected static DateTimeFormatter formatterSimple;

	//Used for parsing ISODate instances.
	protected static DateTimeFormatter formatterIso;
	protected static DateTimeFormatter formatterIsoNoMillis;
	protected static DateTimeFormatter formatterIsoNoMillisUTC;
	protected static DateTimeFormatter formatterIsoWithMillisUTC;
	protected static DateTimeFormatter formatterDateOnly;

	/**
	 * Offset-aware ISO variants, tried after the UTC ones so text carrying an explicit offset is
	 * still accepted.
	 */
	protected static DateTimeFormatter formatterIsoWithOffset;
	protected static DateTimeFormatter formatterIsoWithOffsetNoMillis;
	protected static DateTimeFormatter formatterIsoDateOnly;

	static {
		// Sets the zone-dependent formatters to UTC before the fixed ISO formatters are loaded.
		resetTimezone("UTC");
		formatterIso = Formatters.getIsoUTCFormatter();
		formatterIsoNoMillis = Formatters.getIsoUTCFormatterNoMillis();
		formatterIsoNoMillisUTC = Formatters.getIsoUTCFormatterNoMillisUTC();
		formatterIsoWithMillisUTC = Formatters.getIsoUTCFormatterWithMillisUTC();

		formatterIsoWithOffset = Formatters.getIsoWithOffsetFormatter();
		formatterIsoWithOffsetNoMillis = Formatters.getIsoWithOffsetFormatterNoMillis();
		formatterIsoDateOnly = Formatters.getIsoDateOnlyFormatter();
	}

	/**
	 * Because the formatters are static, the new zone applies to every parser instance and every
	 * later call of parseDate(String).
	 */
	public static void resetTimezone(String timeZoneId) {
		formatterDefault = Formatters.getDefaultFormatterWithMilliseconds(timeZoneId);
		formatterSimple = Formatters.getDefaultFormatter(timeZoneId);
		formatterDateOnly = Formatters.getDefaultDateFormatter(timeZoneId);
	}

	//function\s*\([^)]*\)\s*\{
	protected String parseCode() throws JsonParseException {
		// Expects offset on the 'f' of "function"; returns the source from there through the brace
		// that closes the body, and leaves offset after it.
		int codeStart = offset;
		offset = offset + "function".length();

		if(isEOF()) {
			throw new JsonParseException("Missing opening '(' of function declaration", offset, currLine+1, (offset-currLineOffset+1));
		}

		// A '{' or '}' found before the first ')' means the parameter list never closed, e.g.
		// "function(a{" is rejected here.
		int closingParenthesis = jsonText.indexOf(')', offset);
		int nextOpeningCurlyBracket = jsonText.indexOf('{', offset);
		int nextClosingCurlyBracket = jsonText.indexOf('}', offset);

		//If either is found before the closing parenthesis, then the closingParenthesis must be incorrect, hence the function incorrectly declared
		if(closingParenthesis == -1 || (nextOpeningCurlyBracket >= 0 && nextOpeningCurlyBracket < closingParenthesis) || (nextClosingCurlyBracket >= 0 && nextClosingCurlyBracket < closingParenthesis)) {
			throw new JsonParseException("Missing closing ')' of function declaration", offset, currLine+1, (offset-currLineOffset+1));
		}

		// moveForward rather than a direct assignment keeps currLine correct if the parameter list
		// spans lines.
		moveForward(closingParenthesis+1);
		moveToNextNonWhiteSpace();

		if(isEOF() || jsonText.charAt(offset) != '{') {
			throw new JsonParseException("Missing opening '{' of function body", offset, currLine+1, (offset-currLineOffset+1));
		}

		// Brace depth, counted only outside strings and comments; the first character seen is the
		// body's '{', so depth is 1 right away, and in "function(){ if(x){y} }" it goes 1, 2, 1, 0
		// and returns at the last '}'.
		int numOpenBlocks = 0;
		boolean insideString = false;
		boolean insideLineComment = false;
		boolean insideCommentBlock = false;

		while(!isEOF()) {
			char c = jsonText.charAt(offset);
			char prev_c = jsonText.charAt(offset-1);

			// The loop below advances with a plain ++offset, not moveRight, so it tracks its own
			// string and comment state and counts lines by hand.
			if(c == '\n') {
				++currLine;
				currLineOffset = offset+1;
				insideLineComment = false;
			} else if(c == '"') {
				//TODO: Doesn't handle declared strings like '"\"\"\" "'
				if(!insideCommentBlock && !insideLineComment && prev_c != '\\' && prev_c != '\'') {
					insideString = !insideString;
				}
			} else if(c == '/') {
				if(!insideString) {
					if(prev_c == '/' && !insideCommentBlock && !insideCommentBlock) {
						insideLineComment = true;
					} else if(prev_c == '*' && insideCommentBlock) {
						insideCommentBlock = false;
					}
				}
			} else if(c == '*') {
				if(!insideString && prev_c == '/' && !insideCommentBlock && !insideLineComment) {
					insideCommentBlock = true;
				}
			} else if(c == '{') {
				if(!insideString && !insideCommentBlock && !insideLineComment) {
					++numOpenBlocks;
				}
			} else if(c == '}') {
				if(!insideString && !insideCommentBlock && !insideLineComment) {
					--numOpenBlocks;
					if(numOpenBlocks <= 0) {
						String code = jsonText.substring(codeStart, offset+1);
						// moveRight, not ++offset, so a comment right after the closing brace is
						// skipped as well.
						moveRight();
						return code;
					}
				}
			}

			++offset;
		}

		// Reached when the text ends before the body's braces balance.
		throw new JsonParseException("Missing closing '}' of function body", offset, currLine+1, (offset-currLineOffset+1));
	}

	/**
	 * Maps the character after a backslash to what it stands for; 'u' comes back as itself to
	 * signal four hex digits follow, and 0 means unknown, which parseEscapedString keeps as the
	 * backslash plus the character.
	 */
	protected char getEscapeChar(char c) {
		switch (c) {
			case ('b'):
				return '\b';
			case ('t'):
				return '\t';
			case ('n'):
				return '\n';
			case ('f'):
				return '\f';
			case ('r'):
				return '\r';
			case ('u'):
				return 'u';
			case ('/'):
				return '/';
			case ('"'):
				return '"';
			case ('\''):
				return '\'';
			case ('\\'):
				return '\\';
		}

		return (char)0;
	}

	/**
	 * Expects offset on the opening quote; only that same quote ends the string, so 'say "hi"'
	 * keeps its double quotes, and offset ends past the closing quote.
	 */
	protected String parseString() throws JsonParseException {
		char marker = jsonText.charAt(offset);
		if(marker != '"' && marker != '\'') {
			throw new JsonParseException("Illegal string marker", offset, currLine+1, (offset-currLineOffset+1));
		}

		moveRight();
		return parseEscapedString(Character.toString(marker)).getFirst();
	}

	/**
	 * Reads exactly four hex digits starting at offset, e.g. "00e9" gives 233, the character é; a
	 * newline or end of text before the fourth digit gives "Incomplete unicode".
	 */
	protected char parseUnicode() throws JsonParseException {
		StringBuilder sUnicode = new StringBuilder();
		int i = 0;
		while(!isEOF() && i < 4) {
			char c = jsonText.charAt(offset);
			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
				break;
			} else if(isHex(c)) {
				sUnicode.append(c);
			} else {
				throw new JsonParseException("Not a unicode", offset, currLine+1, (offset-currLineOffset+1));
			}

			++i;
			moveRight();
		}

		if(i != 4) {
			throw new JsonParseException("Incomplete unicode", offset, currLine+1, (offset-currLineOffset+1));
		}

		int unicode;
		try {
			unicode = Integer.parseInt(sUnicode.toString(), 16);
		} catch (NumberFormatException ex) {
			throw new JsonParseException("Couldn't parse unicode value: " + ex.getMessage(), offset, currLine+1, (offset-currLineOffset+1));
		}
		
		// Four hex digits give at most 0xFFFF, so the cast to char keeps the full value.
		return (char) unicode;
	}

	/**
	 * Expects offset on the 'D' of "Date"; whitespace may precede '('. No argument yields the
	 * current time, one goes through parseDate(String), three are year, month and day, and any
	 * other count fails.
	 */
	protected Date parseDate() throws JsonParseException {
		offset = offset + "Date".length();
		moveToNextNonWhiteSpace();
		if(!isEOF() && jsonText.charAt(offset) == '(') {
			moveRight();
			List<String> params = parseFunctionArguments();
			DateTime inputAsDateTime = null;
			if(params.size() == 1) {
				String input = params.get(0);
				inputAsDateTime = parseDate(input);
			} else if(params.size() == 3) {
				int year, month, day;
				try {
					year = Integer.parseInt(params.get(0));
				} catch (NumberFormatException ex) {
					throw new JsonParseException("Invalid year", offset-1, currLine+1, (offset-currLineOffset+1));
				}

				try {
					month = Integer.parseInt(params.get(1));
				} catch (NumberFormatException ex) {
					throw new JsonParseException("Invalid month", offset-1, currLine+1, (offset-currLineOffset+1));
				}

				try {
					day = Integer.parseInt(params.get(2));
				} catch (NumberFormatException ex) {
					throw new JsonParseException("Invalid day", offset-1, currLine+1, (offset-currLineOffset+1));
				}

				try {
					// The month argument is zero-based, so Date(2020, 0, 15) becomes 15 January
					// 2020 at midnight in Joda's default zone; out-of-range parts surface as
					// IllegalArgumentException.
					inputAsDateTime = new DateTime(year, month+1, day, 0, 0, 0);
				} catch (IllegalArgumentException ex) {
					throw new JsonParseException("Invalid date format", offset-1, currLine+1, (offset-currLineOffset+1));
				}
			} else {
				if(params.size() == 0) {
					return new Date();
				} else {
					throw new JsonParseException("Illegal number of arguments for Date", offset-1, currLine+1, (offset-currLineOffset+1));
				}
			}

			// Only the one-argument branch can leave this null, when no format matched the text.
			if(inputAsDateTime != null) {
				return inputAsDateTime.toDate();
			} else {
				throw new JsonParseException("Invalid date format", offset-1, currLine+1, (offset-currLineOffset+1));
			}
		} else {
			throw new JsonParseException("Missing opening '(')", offset, currLine+1, (offset-currLineOffset+1));
		}
	}

	/**
	 * Tries each formatter in a fixed order and keeps the first that parses, so text matching
	 * several is read by the zone-dependent default formats first; as a last resort the text is
	 * read as epoch milliseconds. Returns null when nothing matches, since NumberFormatException
	 * is an IllegalArgumentException and is swallowed too.
	 */
	public static DateTime parseDate(String input) {
		DateTime inputAsDateTime = null;
		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterDefault.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}
		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterSimple.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}

		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterIso.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}
		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterIsoWithOffset.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}
		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterIsoDateOnly.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}
		if(null == inputAsDateTime) {
			try { inputAsDateTime = formatterDateOnly.parseDateTime(input); } catch (IllegalArgumentException ex) { }
		}
		if(null == inputAsDateTime) {
			try {
				Long milliseconds = Long.valueOf(input);
				inputAsDateTime = new DateTime(milliseconds);
			} catch (IllegalArgumentException ex) { }
		}

		return inputAsDateTime;
	}

	/**
	 * Expects offset on the 'I' of "ISODate"; unlike Date no whitespace is skipped before '('. No
	 * argument means now, more than one is an error, and one is tried against seven ISO formats in
	 * order, the first match winning.
	 */
	protected Date parseIsoDate() throws JsonParseException {
		offset = offset + "ISODate".length();
		if(!isEOF() && jsonText.charAt(offset) == '(') {
			moveRight();
			List<String> params = parseFunctionArguments();
			if(params.size() > 1) {
				throw new JsonParseException("Illegal number of arguments for ISODate", offset-1, currLine+1, (offset-currLineOffset+1));
			} else if(params.size() == 0) {
				return new Date();
			}

			try {
				DateTime inputAsDateTime = formatterIso.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoNoMillis.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoNoMillisUTC.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoWithMillisUTC.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoWithOffset.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoWithOffsetNoMillis.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }
			try {
				DateTime inputAsDateTime = formatterIsoDateOnly.parseDateTime(params.get(0));
				return inputAsDateTime.toDate();
			} catch (IllegalArgumentException ex) { }

			throw new JsonParseException("Illegal ISO date", offset-1, currLine+1, (offset-currLineOffset+1));
		} else {
			throw new JsonParseException("Missing opening '(')", offset, currLine+1, (offset-currLineOffset+1));
		}
	}

	/**
	 * Expects offset on the opening '/'; the pattern runs to the next '/' not directly after a
	 * backslash, so "/a\/b/i" yields pattern "a\/b" (which Pattern reads as a literal slash) with
	 * CASE_INSENSITIVE.
	 */
	protected Pattern parseRegex() throws JsonParseException {
		int regexStart = offset;
		// Saved so a compile error points at the regex start, not past its flags.
		int regexStartLine = currLine;
		int regexStartLineOffset = currLineOffset;

		if(jsonText.charAt(offset) != '/') {
			throw new JsonParseException("Regex must start with a '/'", offset, currLine+1, (offset-currLineOffset+1));
		}

		++offset;

		if(isEOF()) {
			throw new JsonParseException("Missing closing '/' for regex", offset, currLine+1, (offset-currLineOffset+1));
		}

		int endPattern = offset;
		while(true) {
			endPattern = jsonText.indexOf('/', endPattern);
			if(endPattern == -1) {
				throw new JsonParseException("Missing closing '/' for regex", offset, currLine+1, (offset-currLineOffset+1));
			}

			if(jsonText.charAt(endPattern-1) != '\\') {
				break;
			}

			++endPattern;
		}

		String regex = jsonText.substring(offset, endPattern);
		// moveForward keeps the line count correct if the pattern holds newlines.
		moveForward(endPattern+1);

		// Each known flag letter ORs in a Pattern flag; 'g' and other letters are consumed and
		// ignored, and the first non-letter stays at offset for the caller.
		int flags = 0;
		while(!isEOF()) {
			char c = jsonText.charAt(offset);

			if (c == 'i') {
				flags = flags | Pattern.CASE_INSENSITIVE;
			} else if (c == 'm') {
				flags = flags | Pattern.MULTILINE;
			} else if (c == 'u') {
				flags = flags | Pattern.UNICODE_CASE;
			} else if (c == 'c') {
				flags = flags | Pattern.CANON_EQ;
			} else if (c == 'x') {
				flags = flags | Pattern.COMMENTS;
			} else if (c == 's') {
				flags = flags | Pattern.DOTALL;
			} else if (c == 'd') {
				flags = flags | Pattern.UNIX_LINES;
			} else if (c == 't') {
				flags = flags | Pattern.LITERAL;
			} else if (c != 'g' && "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c) < 0) {
				//Anything that is not a letter ends the flags; other letters are skipped
				if(isNewLine(c)) {
					++currLine;
					currLineOffset = offset+1;
				}
				break;
			}

			moveRight();
		}

		// Compile failures are reported at the saved start position.
		try {
			Pattern pattern = Pattern.compile(regex, flags);
			return pattern;
		} catch (PatternSyntaxException | StringIndexOutOfBoundsException ex) {
			throw new JsonParseException("The provided pattern is not valid: " + (ex instanceof PatternSyntaxException ? ((PatternSyntaxException) ex).getDescription() : ""), regexStart, regexStartLine+1, (regexStart-regexStartLineOffset+1));
		} catch (IllegalArgumentException iae) {
			throw new JsonParseException("Could not compile regex", regexStart, regexStartLine+1, (regexStart-regexStartLineOffset+1));
		}
	}

	/**
	 * Expects offset on the 'N' of "NumberInt" and exactly one argument; quotes are removed by
	 * parseArgument, so NumberInt(42) and NumberInt("42") both give 42, while a value outside int
	 * range fails.
	 */
	protected Integer parseNumberInt() throws JsonParseException {
		offset = offset + "NumberInt".length();
		moveToNextNonWhiteSpace();
		if(!isEOF() && jsonText.charAt(offset) == '(') {
			moveRight();
			List<String> params = parseFunctionArguments();
			if(params.size() == 0) {
				throw new JsonParseException("Missing parameter for NumberInt", offset-1, currLine+1, (offset-currLineOffset+1));
			} else if(params.size() > 1) {
				throw new JsonParseException("Too many parameters", offset-1, currLine+1, (offset-currLineOffset+1));
			}

			try {
				int i = Integer.parseInt(params.get(0));
				return i;
			} catch (NumberFormatException ex) {
				throw new JsonParseException("Illegal value for NumberInt", offset-1, currLine+1, (offset-currLineOffset+1));
			}
		} else {
			throw new JsonParseException("Expecting a '(' for NumberInt", offset, currLine+1, (offset-currLineOffset+1));
		}
	}

	/**
	 * Same as parseNumberInt with a long range, so NumberLong(3000000000) succeeds where NumberInt
	 * would fail.
	 */
	protected Long parseNumberLong() throws JsonParseException {
		offset = offset + "NumberLong".length();
		moveToNextNonWhiteSpace();
		if(!isEOF() && jsonText.charAt(offset) == '(') {
			moveRight();
			List<String> params = parseFunctionArguments();
			if(params.size() == 0) {
				throw new JsonParseException("Missing parameter for NumberLong", offset-1, currLine+1, (offset-currLineOffset+1));
			} else if(params.size() > 1) {
				throw new JsonParseException("Too many parameters", offset-1, currLine+1, (offset-currLineOffset+1));
			}

			try {
				long i = Long.parseLong(params.get(0));
				return i;
			} catch (NumberFormatException ex) {
				throw new JsonParseException("Illegal value for NumberLong", offset-1, currLine+1, (offset-currLineOffset+1));
			}
		} else {
			throw new JsonParseException("Expecting a '(' for NumberLong", offset, currLine+1, (offset-currLineOffset+1));
		}
	}

	/**
	 * Takes the longest run of number characters; text with a '.' becomes a Double, otherwise a
	 * Long narrowed to Integer when it fits, e.g. "12" gives Integer 12, "3000000000" gives Long
	 * and "1.5" gives Double.
	 */
	protected Object parseNumber() throws JsonParseException {
		int startOffset = offset;
		moveToNextNonNumeric();
		String numberText = jsonText.substring(startOffset, offset);
		try {
			if(numberText.contains(".")) {
				double d = Double.parseDouble(numberText);
				return d;
			} else {
				long l = Long.parseLong(numberText);
				if(l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
					return (int) l;
				} else {
					return l;
				}
			}
		} catch (NumberFormatException ex) {
			// The reported position is just after the number text.
			throw new JsonParseException("Illegal number value", offset, currLine+1, (offset-currLineOffset+1));
		}
	}

	protected void moveToNextNonNumeric() {
		int sz = jsonText.length();
		while(offset < sz) {
			char c = jsonText.charAt(offset);
			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
			}

			if(isNumeric(c)) {
				moveRight();
			} else {
				return;
			}
		}
	}

	/**
	 * Returns null when only whitespace remains. A quoted key ends at its matching quote; an
	 * unquoted one ends at a space, ':', '}' or newline and may not contain a dot. Either way
	 * offset ends just past the ':', e.g. "name : 1" skips the space, consumes ':' and returns
	 * "name".
	 */
	protected String parseKey() throws JsonParseException {
		moveToNextNonWhiteSpace();
		if(isEOF()) {
			return null;
		}

		String markers;
		char c = jsonText.charAt(offset);
		if(c == '"' || c == '\'') {
			markers = Character.toString(c);
			moveRight();
		} else {
			markers = " :}\n";
		}

		Pair<String, Character> key = parseEscapedString(markers);

		if(key.getFirst().indexOf('.') >= 0 && !markers.equals("'") && !markers.equals("\"")) {
			throw new JsonParseException("Field names in dot notation need to be in quotes", offset, currLine+1, (offset-currLineOffset+1));
		}

		// Ending on '}' means a key was written with no ':' or value.
		if(key.getSecond() == '}') {
			throw new JsonParseException("Detected key without value", offset, currLine+1, (offset-currLineOffset+1));
		}

		if(key.getSecond() != ':') {
			moveToNextNonWhiteSpace();
			if(!isEOF() && jsonText.charAt(offset) == ':') {
				moveRight();
			} else {
				throw new JsonParseException("Expected a ':' after key", offset, currLine+1, (offset-currLineOffset+1));
			}
		}

		return key.getFirst();
	}

	/**
	 * Resets all cursor and comment state, then unescapes the whole input with no end marker, so
	 * "a\tb" written with a backslash comes back with a real tab; comment detection is off, so
	 * comment markers stay as text.
	 */
	public String parseJsonString(String jsonString) throws JsonParseException {
		jsonText = jsonString;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		return parseEscapedString("").getFirst();
	}

	/**
	 * Appends characters from offset until one in endMarkers, consumes that marker and returns the
	 * text with the marker that ended it. Escapes are resolved before the marker test, so an
	 * escaped quote does not end a quoted string. An empty marker set reads to the end and returns
	 * marker 0; a non-empty set reaching the end is an unterminated string.
	 */
	protected Pair<String, Character> parseEscapedString(String endMarkers) throws JsonParseException {
		StringBuilder string = new StringBuilder();
		while(!isEOF()) {
			char c = jsonText.charAt(offset);
			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
			}

			if(c == '\\') {
				moveRight();
				if(isEOF()) {
					throw new JsonParseException("Unterminated string", offset, currLine+1, (offset-currLineOffset+1));
				}

				char esc = getEscapeChar(jsonText.charAt(offset));
				if(esc == 0) {
					string.append('\\');
					string.append(jsonText.charAt(offset));
					moveRight();
				} else if(esc == 'u') {
					moveRight();
					char unicode = parseUnicode();
					string.append(unicode);
				} else {
					if(isNewLine(esc)) {
						++currLine;
						currLineOffset = offset+1;
					}
					string.append(esc);
					moveRight();
				}
			} else {
				int endMarkerIndex = endMarkers.indexOf(c);
				if(endMarkerIndex >= 0) {
					moveRight();
					return new Pair<>(string.toString(), endMarkers.charAt(endMarkerIndex));
				} else {
					string.append(c);
					moveRight();
				}
			}
		}

		if(!endMarkers.isEmpty()) {
			throw new JsonParseException("Unterminated string", offset, currLine+1, (offset-currLineOffset+1));
		}

		return new Pair<>(string.toString(), (char) 0);
	}

	/**
	 * Expects offset just past '('; commas only separate, so "(,1)" gives ["1"], and the closing
	 * ')' is consumed before returning.
	 */
	protected List<String> parseFunctionArguments() throws JsonParseException {
		ArrayList<String> params = new ArrayList<>();
		while(!isEOF()) {
			moveToNextNonWhiteSpace();
			if(isEOF()) {
				throw new JsonParseException("Missing closing ')'", offset, currLine+1, (offset-currLineOffset+1));
			}

			char c = jsonText.charAt(offset);
			if(c == ',') {
				moveRight();
				continue;
			} else	if(c == ')') {
				moveRight();
				return params;
			}

			String arg = parseArgument().value;
			params.add(arg);
		}

		// Reached when a quoted argument ends exactly at the end of the text.
		throw new JsonParseException("Expecting closing ')'", offset, currLine+1, (offset-currLineOffset+1));
	}

	/**
	 * An unquoted argument stops at a comma, ')' or whitespace, which is left unconsumed for
	 * parseFunctionArguments.
	 */
	protected ParsedArgument parseArgument() throws JsonParseException {
		moveToNextNonWhiteSpace();
		if(isEOF()) {
			throw new JsonParseException("Unexpected end of JSON text", offset, currLine+1, (offset-currLineOffset+1));
		}

		ParsedArgument argument = new ParsedArgument();

		char c = jsonText.charAt(offset);
		if(c == '"' || c == '\'') {
			argument.isString = true;
			argument.value = parseString();
		} else {
			argument.isString = false;
			int startParam = offset;
			moveToNextCharIn(",)" + getWhiteSpace());
			if(isEOF()) {
				throw new JsonParseException("Unexpected end of function argument", offset, currLine+1, (offset-currLineOffset+1));
			}

			argument.value = jsonText.substring(startParam, offset);
		}

		return argument;
	}

	/**
	 * Strips one pair of matching outer quotes, e.g. "'a'" becomes "a", while mismatched quotes or
	 * strings under two characters come back unchanged.
	 */
	protected String removeQuotes(String string) {
		if(string.length() < 2) {
			return string;
		}
		char c = string.charAt(0);
		if(c != '"' && c != '\'') {
			return string;
		}
		if(string.charAt(string.length()-1) != c) {
			return string;
		}

		return string.substring(1, string.length()-1);
	}

	protected static final String getWhiteSpace() {
		return " \t\n\f\r";
	}

	protected static boolean isWhiteSpace(char c) {
		return ((JsonParser.getWhiteSpace()).indexOf(c) >= 0);
	}

	/**
	 * Signs, dot and exponent letter are accepted anywhere in the run; validity is left to
	 * parseDouble or parseLong, and with no '+' in the set "1e+5" stops at the '+'.
	 */
	protected static boolean isNumeric(char c) {
		return ("-.0123456789Ee").indexOf(c) >= 0;
	}

	protected static boolean isHex(char c) {
		return "0123456789abcdefABCDEF".indexOf(c) >= 0;
	}

	/**
	 * Only '\n' counts, so "\r\n" advances the line once and '\r' is plain whitespace.
	 */
	static boolean isNewLine(char c) {
		return c == '\n';
	}

	protected void moveToNextNonWhiteSpace() {
		while(!isEOF()) {
			char c = jsonText.charAt(offset);
			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
			}
			if(isWhiteSpace(c)) {
				moveRight();
			} else {
				return;
			}
		}
	}

	/**
	 * Stops on the first character in set without consuming it, or at the end of the text.
	 */
	protected void moveToNextCharIn(String set) {
		while(!isEOF()) {
			char c = jsonText.charAt(offset);

			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
			}
			if(set.indexOf(c) >= 0) {
				return;
			}

			moveRight();
		}
	}

	/**
	 * True also when offset has gone past the end, as moveRight's skips can leave it.
	 */
	protected boolean isEOF() {
		return offset >= jsonText.length();
	}

	/**
	 * Steps one character at a time up to toPosition or the end of the text, counting newlines,
	 * but without the comment and quote tracking of moveRight.
	 */
	protected void moveForward(int toPosition) throws JsonParseException {
		int sz = jsonText.length();
		if(offset < 0) {
			throw new JsonParseException("Illegal state", offset, currLine+1, (offset-currLineOffset+1));
		}
		while(offset < toPosition && offset < sz) {
			char c = jsonText.charAt(offset);
			if(isNewLine(c)) {
				++currLine;
				currLineOffset = offset+1;
			}

			++offset;
		}
	}

	/**
	 * Advances one character; with comment detection on it then skips any comments starting there
	 * and updates the open-quote state. In "1 //x\n2", stepping from the space lands on '/', skips
	 * the comment and stops on the newline, which the caller then counts.
	 */
	protected void moveRight() {
		int sz = jsonText.length();

		++offset;
		if(offset < 0) {
			offset = 0;
		}

		// With detection off this is a plain one-character step.
		if(!isDetectComments) {
			return;
		}

		while(offset < sz) {
			char c = jsonText.charAt(offset);

			char c_next;
			if(offset+1 < sz) { //If there is a next char, get it
				c_next = jsonText.charAt(offset+1);
			} else {
				c_next = 0;
			}

			// A line comment ends on its newline, which is left at offset and not counted here.
			if(isInsideLineComment) {
				if(isNewLine(c)) {
					isInsideLineComment = false;
					return;
				}
			} else if(isInsideBlockComment) {
				if(c == '*' && c_next == '/') {
					isInsideBlockComment = false;
					++offset;
				} else if(isNewLine(c)) {
					++currLine;
					currLineOffset = offset+1;
				}
			} else {
				// Inside a string nothing is skipped; only an unescaped matching quote closes it.
				if(isInsideString != 0) {
					if(c == isInsideString && !isEscaped()) {
						isInsideString = (char) 0;
					}
					return;
				} else if(c == '"' && !isEscaped()) {
					isInsideString = '"';
					return;
				} else if(c == '\'' && !isEscaped()) {
					isInsideString = '\'';
					return;
				} else if(c == '/' && c_next == '/' && !isEscaped()) {
					++offset;
					isInsideLineComment = true;
				} else if(c == '/' && c_next == '*' && !isEscaped()) {
					++offset;
					isInsideBlockComment = true;
				} else {
					return;
				}
			}

			++offset;
		}
	}

	/**
	 * Counts the backslashes directly before offset: an odd count means the character is escaped,
	 * so in \" the quote is escaped but in \\" it is not.
	 */
	private boolean isEscaped() {
		int nPrecedingBackslashes = 0;
		for(int i = offset-1; i >= 0; --i) {
			char c = jsonText.charAt(i);

			if(c == '\\') {
				++nPrecedingBackslashes;
			} else {
				break;
			}
		}

		return (nPrecedingBackslashes % 2) == 1;
	}
}
