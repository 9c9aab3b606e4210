/*
 * Re-indents JSON text in a single character scan, with CRLF line endings and four-space
 * indentation. It breaks the line after opening brackets and commas, and both before and after
 * closing brackets. format serves the editor's content formatter, and quickFormat gives the same
 * result to static callers; both delegate to internFormat. Quote and escape tracking leaves
 * structural characters inside string literals untouched. checkInOneLine is consulted at each
 * opening bracket.
 */
package t3.utils.editors.json;

import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;

public class JsonFormattingStrategy extends ContextBasedFormattingStrategy{

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.formatter.IFormattingStrategy#format(java.lang.String, boolean, java.lang.String, int[])
     */
    public String format(final String content, final boolean isLineStart, final String indentation, final int[] positions) {
        // The line-start flag, the editor's indentation and the positions array are ignored;
        // output always uses CRLF and four spaces.
        return internFormat(content, "\r\n", "    ");
    }

    public static String quickFormat(final String content) {
        return internFormat(content, "\r\n", "    ");
    }

    /**
     * Line breaks and spacing outside strings are discarded and rebuilt. Example: the input {"a":
     * [1, 2]} becomes six lines: '{', '    "a": [', '        1,', '        2', '    ]', '}'. Each
     * line ends in CRLF, including the last.
     */
    private static String internFormat(final String content, final String newLine, final String indentation) {
        final StringBuffer   sb = new StringBuffer();

        // newLineStarted is true while only indentation has been written since the last break;
        // closers use it to take back one indent unit instead of starting another line.
        boolean newLineStarted = true;
        boolean inQuotedString = false;
        boolean oneLineMode    = false;
        boolean escaped = false;
        int     indent         = 0;

        final int contentLength = content.length();
        for ( int i = 0 ; i < contentLength ; i++ ) {
            final char c = content.charAt(i);

            // A backslash inside a string toggles escaped, so two backslashes cancel each other
            // and a following quote still closes the string; any other non-quote character clears
            // the flag.
            if (inQuotedString && c == '\\') {
                escaped = !escaped;
            }
            else if (c != '"') {
                escaped = false;
            }
            if (c == '"') {
                if (escaped) {
                    escaped = false;//bypass quoted escaped string
                }
                else {
                    inQuotedString = !inQuotedString;
                }
            }

            if (c == '{' && !inQuotedString) {
                oneLineMode = checkInOneLine(i, content);
                if (oneLineMode) {
                    sb.append(c);
                    newLineStarted = false;
                }
                else {
                    sb.append(c);
                    sb.append(newLine);

                    newLineStarted = true;
                    indent++;
                    for ( int x = 0 ; x < indent ; x++ ) {
                        sb.append(indentation);
                    }
                }

                // Handle the case where we are inside a one line sub-function (eg. {"a":1, "b":2, "c":3})
            } else if (c == '}' && !inQuotedString) {
                if (oneLineMode) {
                    sb.append(c);
                    newLineStarted = false;
                    oneLineMode = false;
                }
                else {
                    indent--;
                    // More closers than openers would make indent negative, so it is clamped to 0
                    // and the closer is written without a line break before it.
                    if ( indent >= 0 ) {
                        if (newLineStarted) {
                            // Removes the indent unit written after the previous break, so the
                            // closer lines up with its opener.
                            sb.delete(sb.length() - indentation.length(), sb.length());
                        }
                        else {
                            sb.append(newLine);
                            for ( int x = 0 ; x < indent ; x++ ) {
                                sb.append(indentation);
                            }
                        }
                    }
                    else indent = 0;
                    sb.append(c);
                    sb.append(newLine);

                    newLineStarted = true;
                    for ( int x = 0 ; x < indent ; x++ ) {
                        sb.append(indentation);
                    }
                }

            } else if (c == '[' && !inQuotedString) {
                //Detect one line arrays (single values)
                oneLineMode = checkInOneLine(i, content);

                if (oneLineMode) {
                    sb.append(c);
                    newLineStarted = false;
                }
                else {
                    sb.append(c);
                    sb.append(newLine);

                    newLineStarted = true;
                    indent++;
                    for ( int x = 0 ; x < indent ; x++ ) {
                        sb.append(indentation);
                    }
                }

            } else if (c == ']' && !inQuotedString) {
                if (oneLineMode) {
                    sb.append(c);
                    newLineStarted = false;
                    oneLineMode = false;
                }
                else {
                    indent--;
                    if ( indent >= 0 ) {
                        if (newLineStarted) {
                            sb.delete(sb.length() - indentation.length(), sb.length());
                        }
                        else {
                            sb.append(newLine);
                            for ( int x = 0 ; x < indent ; x++ ) {
                                sb.append(indentation);
                            }
                        }
                    }
                    else indent = 0;

                    sb.append(c);
                    sb.append(newLine);

                    newLineStarted = true;
                    for ( int x = 0 ; x < indent ; x++ ) {
                        sb.append(indentation);
                    }
                }

            } else if (c == ',' && !inQuotedString) {
                if (oneLineMode) {
                    sb.append(c);
                    newLineStarted = false;
                }
                else {
                    sb.append(c);
                    sb.append(newLine);

                    newLineStarted = true;
                    for ( int x = 0 ; x < indent ; x++ ) {
                        sb.append(indentation);
                    }
                }

            } else if (Character.isWhitespace(c) && !inQuotedString) {
            	// Defaulting to a non-whitespace character makes a space just before the end of
            	// input count as a space before text.
            	char c1 = 'A';
                if ( i+1 < contentLength)
                	c1 = content.charAt(i+1);

                // Whitespace outside strings is kept only mid-line, only when it is not a line
                // break and only when the next character is not whitespace. A run of spaces
                // therefore collapses to its last space, and indentation is never doubled.
                if ( newLineStarted == false && c != '\n' && c != '\r' &&
                        !Character.isWhitespace(c1) &&
                        c1 != '\n' && c1 != '\r' )
                    sb.append(c);
            } else {
                sb.append(c);
                newLineStarted = false;
            }
        }

        return sb.toString();
    }

    /**
     * Its result sets oneLineMode, which makes the opener, commas and closer skip line breaks
     * until the next closing bracket ends the mode; false gives the multi-line layout.
     */
    private static boolean checkInOneLine(int i, String content) {

    	int commaCounter = 0;
        boolean inQuote = false;
        char c = 'A';
        int threshold = 4;
        // One-line mode is currently always disabled.
        if (threshold > 0) return false;

        int contentLength = content.length();
        for (int k = i + 1; k < contentLength; k++) {
        	c = content.charAt(k);
            if (c == '"') {
                inQuote = !inQuote;
            }
            if (c == '{' && !inQuote) return false;
            if (c == '}' && !inQuote) return true;
            if (c == ',' && !inQuote) {
                commaCounter++;
                if (commaCounter > 1) {
                    return false;
                }
            }
        }

        return false;
    }
}
