/*
 * Scans JavaScript source one character at a time and tracks whether each position is inside a
 * single-quoted string, a double-quoted string, a line comment or a block comment, so that
 * splitting, comment stripping and bracket matching act only on real code. split, stripComments
 * and getMatchingBracketIdx each run their own copy of this state machine, and all three call
 * isEscaped to decide whether a quote closes its string. The other static helpers build or check
 * small JavaScript fragments: they escape string contents, quote object keys, wrap eval calls,
 * test identifier names and empty JSON, tidy command lines, and turn shell helper lines into
 * shellHelper calls. No state is kept between calls.
 */
package t3.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class JavaScript {
    public static final int UNMATCHED_BRACKET = -1; // no matching bracket was found for the bracket at the given index
    public static final int NOT_AT_BRACKET_IN_CODE = -2; // the given index doesn't point to a bracket outside of strings and comments

    /**
     * Cuts code at every character of splitOn that lies outside strings and comments, so any
     * character in splitOn is a separator. The split character itself is dropped from the pieces.
     */
    public static List<String> split(String splitOn, String code) {

        // Quote and comment characters drive the scanner's state, so using them as separators is
        // refused before any scanning starts.
        if (splitOn.contains("'") || splitOn.contains("\"")) {
            throw new RuntimeException("Can't split on string delimiters ' or \".");
        }

        if (splitOn.contains("/") || splitOn.contains("*")) {
            throw new RuntimeException("Can't split on comment delimiters / or *.");
        }

        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;

        List<Integer> splitIdxs = new ArrayList<>();
        for (int i = 0, n = code.length(); i < n; ++i) {
            // At index 0 the previous character is '\0', so no delimiter there can look as if a
            // '/' or '*' comes before it.
            char pc = i > 0 ? code.charAt(i - 1) : '\0';
            char c = code.charAt(i);

            // A comment opens on the second character of "//"; the character after the opener is
            // skipped unless it is a newline, so "///" stays a single-line comment.
            if (c == '/' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString && i > 0 && pc == '/') {
                inSingleLineComment = true;
                if (i + 1 < n && code.charAt(i + 1) != '\n') {
                    i += 1;
                }
            }
            else if (c == '\n' && inSingleLineComment) {
                inSingleLineComment = false;
            }
            else if (c == '*' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString && i > 0 && pc == '/') {
                inMultiLineComment = true;
                i += 1;
            }
            else if (c == '/' && inMultiLineComment && i > 0 && pc == '*') {
                inMultiLineComment = false;
            }
            else if (c == '\'' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString) {
                inSingleQuotedString = true;
            }
            else if (c == '\'' && inSingleQuotedString && i > 0 && !isEscaped(code, i)) {
                inSingleQuotedString = false;
            }
            else if (c == '"' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString) {
                inDoubleQuotedString = true;
            }
            else if (c == '"' && inDoubleQuotedString && i > 0 && !isEscaped(code, i)) {
                inDoubleQuotedString = false;
            }

            // The test runs after the state update, so a newline that ends a line comment is
            // already outside the comment and can itself be a split point.
            if (splitOn.contains("" + c) && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString) {
                splitIdxs.add(i);
            }
        }

        int codeLength = code.length();
        // The code length acts as an end marker, so the text after the last separator still
        // becomes a piece.
        splitIdxs.add(codeLength);

        List<String> result = new ArrayList<>(splitIdxs.size());
        for (int i = 0, n = splitIdxs.size(); i < n; ++i) {
            int startIdx = 0;

            if (i > 0) {
                startIdx = splitIdxs.get(i - 1) + 1;
            }

            int endIdx = splitIdxs.get(i);

            // Empty pieces are dropped only at the very start and the very end. For example, with
            // ";" on "a;;b;" the separator indexes are 1, 2 and 4, plus the marker 5, which gives
            // "a", "", "b" and then nothing, since the last piece would be the range 5..5.
            if ((startIdx == 0 && endIdx == 0) || (startIdx == codeLength && endIdx == codeLength)) {
                continue;
            }

            String s = code.substring(startIdx, endIdx);
            result.add(s);
        }

        return result;
    }

    /**
     * @return JavaScript with comments removed.
     */
    public static String stripComments(String code) {
        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = code.length(); i < n; ++i) {
            // Marks the '/' that closes a block comment. The state has already switched back to
            // code at this point, and the mark keeps that '/' out of the output.
            boolean isMultiLineCommentEndDelimiter = false;
            char pc = i > 0 ? code.charAt(i - 1) : '\0';
            char c = code.charAt(i);

            if (c == '/' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString && i > 0 && pc == '/') {
                inSingleLineComment = true;
                if (i + 1 < n && code.charAt(i + 1) != '\n') {
                    i += 1;
                }

                // Remove first slash
                sb.deleteCharAt(sb.length() - 1);
            }
            else if (c == '\n' && inSingleLineComment) {
                inSingleLineComment = false;
            }
            else if (c == '*' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString && i > 0 && pc == '/') {
                inMultiLineComment = true;
                i += 1;

                // Remove first slash
                sb.deleteCharAt(sb.length() - 1);
            }
            else if (c == '/' && inMultiLineComment && i > 0 && pc == '*') {
                inMultiLineComment = false;
                // Without this flag the closing '/' would be appended, because the state test
                // below already sees code again.
                isMultiLineCommentEndDelimiter = true;
            }
            else if (c == '\'' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString) {
                inSingleQuotedString = true;
            }
            else if (c == '\'' && inSingleQuotedString && i > 0 && !isEscaped(code, i)) {
                inSingleQuotedString = false;
            }
            else if (c == '"' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString) {
                inDoubleQuotedString = true;
            }
            else if (c == '"' && inDoubleQuotedString && i > 0 && !isEscaped(code, i)) {
                inDoubleQuotedString = false;
            }

            if (!inSingleLineComment && !inMultiLineComment && !isMultiLineCommentEndDelimiter) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Counts the backslashes directly before idx. An odd count means the character is escaped, so
     * in 'a\\' the closing quote has two backslashes before it and does close the string.
     */
    private static boolean isEscaped(String code, int idx) {
        int count = 0;
        for (int j = idx - 1; j >= 0 && code.charAt(j) == '\\'; --j) {
            ++count;
        }
        return count % 2 == 1;
    }

    /**
     * Hyphens in the UUID text are replaced with underscores, so after the prefix only hex digits
     * and underscores follow.
     */
    public static String generateRandomIdentifier(final String prefix) {
        return prefix + UUID.randomUUID().toString().replace('-', '_');
    }

    /**
     * Backslashes and both quote kinds get a backslash before them, and CR, LF, U+2028 and U+2029
     * become escape sequences, because these are line terminators inside JavaScript string
     * literals. Null input gives null.
     */
    public static String escape(String code) {
        if (code == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(code.length());
        for (int i = 0, n = code.length(); i < n; ++i) {
            char c = code.charAt(i);
            switch (c) {
                case '\\':
                case '\'':
                case '\"':
                    result.append('\\').append(c);
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\u2028':
                    result.append("\\u2028");
                    break;
                case '\u2029':
                    result.append("\\u2029");
                    break;
                default:
                    result.append(c);
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Wraps the text as it is, with no escaping, for example "x" becomes "eval(x);". Null stays
     * null.
     */
    public static String createEvalCommand(String text) {
        return text == null ? null : "eval(" + text + ");";
    }

    /**
     * Uses Java's identifier-start and identifier-part character rules. Null or blank names give
     * false.
     */
    public static boolean isValidJavaScriptVariableName(String name) {
        if (Strings.nullToEmpty(name).trim().isEmpty()) {
            return false;
        }

        boolean result = true;
        // The untrimmed name is checked, so " a" fails because a space cannot start an identifier.
        for (int i = 0; i < name.length(); ++i) {
            if (i == 0) {
                if (!Character.isJavaIdentifierStart(name.charAt(i))) {
                    result = false;
                    break;
                }
            }
            else if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                result = false;
                break;
            }
        }

        return result;
    }

    public static String convertToObjectIndexValue(String name) {
        if (name == null) {
            return null;
        }
        // Picks whichever quote kind the name doesn't contain where possible: abc becomes 'abc'
        // and it's becomes "it's". Other characters are not escaped.
        char quote = name.contains("'") ? '"' : '\'';
        return quote + name + quote;
    }

    public static boolean isEmptyJson(String json) {
        /* Null, empty strings or json that contains only whitespace */
        if (Strings.isNullOrEmpty(json) || json.trim().isEmpty()) {
            return true;
        }
        /* Regex: (\r|\n|\r\n) means any of the newline sequences
         * "+" means the previous group is present 1 or more times
         * "|" is the OR (pipe) character
         * \\r means check for the '\r' character
         * \\n means check for the '\n' character
         */
        if (json.replaceAll("(\\r|\\n|\\r\\n)+", "").equals("{}")) {
            return true;
        }
        return false;
    }

    /**
     * 1. Put opening curly braces on the same line as the closing parenthesis before them.
     * 2. Remove blank lines.
     * 3. Trim left side.
     */
    public static String makeCommandsSafeForExecution(String commands) {

        // 1. Put curly braces on same line as the closing parenthesis
        String pulledUpOpeningCurlyBraces = Strings.nullToEmpty(commands).replaceAll("\\)\\s*\\n\\s*\\{\\s*\\n", ") {\n");

        // After the brace pull-up, "if (x)\n{\n  y" has already become "if (x) {\n  y". The steps
        // below then trim the left side and drop empty lines, which gives "if (x) {\ny". Blank
        // lines are filtered after the left trim, so a line the trim leaves empty is dropped too.
        List<String> lines = Splitter.on('\n').splitToList(pulledUpOpeningCurlyBraces);

        // 2. Remove blank lines. 3. Trim left-side.
        List<String> nonblankLines = lines.stream().map(StringHelpers::trimLeft).filter(line -> !line.isEmpty()).collect(Collectors.toList());

        String result = Joiner.on('\n').join(nonblankLines);

        return result;
    }

    /**
     * Returns the index of the bracket that pairs with the one at bracketIdx. It searches forward
     * for an opening bracket and backward for a closing one, and only brackets of the same kind
     * that lie outside strings and comments count. An index out of range, a character that is not
     * a bracket, or a bracket inside a string or comment gives NOT_AT_BRACKET_IN_CODE.
     */
    public static int getMatchingBracketIdx(int bracketIdx, String code) {
        if (code == null || bracketIdx < 0 || bracketIdx >= code.length()) {
            return NOT_AT_BRACKET_IN_CODE;
        }

        final char bracket = code.charAt(bracketIdx);
        char oppositeBracket;
        boolean isForwardDirection;

        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;

        switch (bracket) {
            case '(':
                oppositeBracket = ')';
                isForwardDirection = true;
                break;
            case ')':
                oppositeBracket = '(';
                isForwardDirection = false;
                break;
            case '[':
                oppositeBracket = ']';
                isForwardDirection = true;
                break;
            case ']':
                oppositeBracket = '[';
                isForwardDirection = false;
                break;
            case '{':
                oppositeBracket = '}';
                isForwardDirection = true;
                break;
            case '}':
                oppositeBracket = '{';
                isForwardDirection = false;
                break;
            default:
                return NOT_AT_BRACKET_IN_CODE;
        }

        List<Integer> idxsOfBracketsInCode = new ArrayList<>(128);
        List<Character> bracketsInCode = new ArrayList<>(128);

        // A backward search only needs text up to and including bracketIdx. A forward search needs
        // the whole text.
        final int n = (isForwardDirection ? code.length() : bracketIdx + 1);

        // Scanning always starts at 0, because whether a position is inside a string or comment
        // depends on everything before it.
        for (int i = 0; i < n; ++i) {
            char pc = i > 0 ? code.charAt(i - 1) : '\0';
            char c = code.charAt(i);

            if (c == '/' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString && i > 0 && pc == '/') {
                inSingleLineComment = true;
                if (i + 1 < n && code.charAt(i + 1) != '\n') {
                    i += 1;
                }
            }
            else if (c == '\n' && inSingleLineComment) {
                inSingleLineComment = false;
            }
            else if (c == '*' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString
                    && !inDoubleQuotedString && i > 0 && pc == '/') {
                inMultiLineComment = true;
                i += 1;
            }
            else if (c == '/' && inMultiLineComment && i > 0 && pc == '*') {
                inMultiLineComment = false;
            }
            else if (c == '\'' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString) {
                inSingleQuotedString = true;
            }
            else if (c == '\'' && inSingleQuotedString && i > 0 && !isEscaped(code, i)) {
                inSingleQuotedString = false;
            }
            else if (c == '"' && !inSingleLineComment && !inMultiLineComment && !inSingleQuotedString && !inDoubleQuotedString) {
                inDoubleQuotedString = true;
            }
            else if (c == '"' && inDoubleQuotedString && i > 0 && !isEscaped(code, i)) {
                inDoubleQuotedString = false;
            }

            if (c == bracket || c == oppositeBracket) {
                // A bracket inside a string or comment is ignored, but if it is the starting
                // bracket the whole lookup fails.
                if (inSingleLineComment || inMultiLineComment || inSingleQuotedString || inDoubleQuotedString) {
                    if (i == bracketIdx)
                        return NOT_AT_BRACKET_IN_CODE;
                }
                else {
                    if (isForwardDirection) {
                        // Forward searches record only brackets from bracketIdx on, so the
                        // starting bracket comes first in the list.
                        if (i >= bracketIdx) {
                            idxsOfBracketsInCode.add(i);
                            bracketsInCode.add(c);
                        }
                    }
                    else {
                        idxsOfBracketsInCode.add(i);
                        bracketsInCode.add(c);
                    }
                }
            }
        }

        int bracketCount = 0;
        if (isForwardDirection) {
            // For "(a(b))" from index 0 the recorded indexes are 0, 2, 4 and 5, and the count goes
            // 1, 2, 1, 0, which returns 5.
            for (int i = 0, n1 = idxsOfBracketsInCode.size(); i < n1; ++i) {
                char c = bracketsInCode.get(i);
                if (c == oppositeBracket) {
                    bracketCount -= 1;
                    if (bracketCount == 0) {
                        return idxsOfBracketsInCode.get(i);
                    }
                    else if (bracketCount < 0) {
                        return UNMATCHED_BRACKET;
                    }
                }
                else if (c == bracket) {
                    bracketCount += 1;
                }
            }
        }
        else {
            // The list is walked from its end, where the starting bracket sits. For ")" at index 5
            // in "(a(b))" the walk visits indexes 5, 4, 2 and 0, and the count goes 1, 2, 1, 0,
            // which returns 0.
            for (int i = idxsOfBracketsInCode.size() - 1; i >= 0; --i) {
                char c = bracketsInCode.get(i);
                if (c == oppositeBracket) {
                    bracketCount -= 1;
                    if (bracketCount == 0) {
                        return idxsOfBracketsInCode.get(i);
                    }
                    else if (bracketCount < 0) {
                        return UNMATCHED_BRACKET;
                    }
                }
                else if (c == bracket) {
                    bracketCount += 1;
                }
            }
        }

        // Reached when the list runs out before the count gets back to zero, for example "(a(b)"
        // from index 0 ends with a count of 1.
        return UNMATCHED_BRACKET;
    }

    /**
     * Transforms lines that are shell helper commands (help, show, use) into calls to shellHelper(...).

     * For example:

            function test() {
              show dbs
            }

     * becomes:

            function test() {
              shellHelper("show", "dbs");
            }

     */
    public static String transformShellHelperMethods(String commands) {
        // Null input gives null. Lines that are not shell helpers are returned unchanged.
        if (commands == null) {
            return null;
        }

        List<String> lines = new ArrayList<>(Splitter.on(StringHelpers.NEWLINE).splitToList(commands));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            String trimmedLine = line.trim();

            final String[] shellHelperTokens = {
                    "help",
                    "show",
                    "use"
            };

            tokenLoop:
            for (String shellHelperToken : shellHelperTokens) {
                // The trimmed line must be the bare token, or the token followed by whitespace, so
                // "helpful" does not match "help". The tokens are tried in the order help, show,
                // use.
                if (trimmedLine.matches(shellHelperToken + "\\s+.*") || trimmedLine.equals(shellHelperToken)) {
                    // The trimmed line starts with the token, so its first occurrence in the raw
                    // line comes right after the leading whitespace.
                    int tokenStartIdx = line.indexOf(shellHelperToken);
                    int tokenEndIdx = tokenStartIdx + shellHelperToken.length();

                    // Parse out the remaining parameter, with whitespaces trimmed
                    String rest = "";

                    // The regex guarantees at least one whitespace character after the token, or
                    // none at all for a bare token. In that case the start index is past the end
                    // and rest stays empty.
                    int restStartIdx = tokenEndIdx + 1; // Skip the whitespace
                    while (restStartIdx < line.length() && Character.isWhitespace(line.charAt(restStartIdx))) {
                        ++restStartIdx;
                    }

                    if (restStartIdx < line.length()) {
                        rest = line.substring(restStartIdx);
                    }

                    // Escape backslashes before escaped double-quotes, then escape all double-quotes
                    rest = rest.replaceAll("\\\\\"", "\\\\\\\\\"").replaceAll("\\\"", "\\\\\"");

                    // Create JS code to execute shell helper method
                    String js = "shellHelper(" + "\"" + shellHelperToken + "\", " + "\"" + rest + "\"" + ");";

                    // Modify the line with this new JS code and break out of loop
                    lines.set(i, js);
                    // The whole line is replaced, indentation included. For example, "  use test"
                    // becomes shellHelper("use", "test"); and a double quote in rest ends up with
                    // a backslash before it.
                    break tokenLoop;
                }
            }
        }

        return StringHelpers.toText(lines);
    }
}
