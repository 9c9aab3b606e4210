package t3.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.List;

/**
 * Static string helpers shared by the views, editors and dialogs.
 */
public class StringHelpers {

    public static final String NEWLINE = "\n"; //$NON-NLS-1$

    private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    private static final String[] LOSSY_UNITS = { "", "k", "M", "G", "T", "P", "E" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    public static String nullToEmpty(Object o) {
        return o == null ? "" : o.toString(); //$NON-NLS-1$
    }

    public static String nullOrToString(Object o) {
        return o == null ? null : o.toString();
    }

    /** Integer, Long or Double as the text needs; null when the text is no number. */
    public static Number parseNumber(String text) {
        if (text == null) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(text.trim());
            // Integral values keep integer type even when written with a fraction or exponent:
            // "10.00" and "1e3" give Integer 10 and 1000, "1.50" gives Double 1.5.
            if (number.stripTrailingZeros().scale() <= 0) {
                // An integer beyond the long range throws ArithmeticException here and so gives
                // null.
                long l = number.longValueExact();
                // Integer when it fits, otherwise Long: "3000000000" gives a Long.
                return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) ? (Number) (int) l : (Number) l;
            }
            return number.doubleValue();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    public static String cutOff(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // The result can be three characters longer than max, because the ellipsis is added after
        // the cut.
        return text.substring(0, max) + "..."; //$NON-NLS-1$
    }

    public static String pluralise(String word, long n) {
        return n == 1 ? word : word + "s"; //$NON-NLS-1$
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any string; two nulls compare equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static String durationToString(Duration duration) {
        if (duration == null) {
            return ""; //$NON-NLS-1$
        }
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + "ms"; //$NON-NLS-1$
        }
        if (millis < 60_000) {
            // Seconds with three decimals in the default locale, e.g. 1500 ms gives "1.500s".
            return String.format("%.3fs", millis / 1000.0); //$NON-NLS-1$
        }
        // Hours, minutes, seconds and milliseconds, e.g. 61500 ms gives "0:01:01.500".
        return String.format("%d:%02d:%02d.%03d", millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000); //$NON-NLS-1$
    }

    public static String toHumanReadableByteCount(Number bytes) {
        double value = bytes.doubleValue();
        int unit = 0;
        // Divides by 1024 per step and stops at EB; the sign is kept, so -2048 gives "-2.00 KB".
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact whole count, e.g. "1023 B"; above, two decimals, e.g. 1536 gives
        // "1.50 KB".
        return unit == 0 ? bytes.longValue() + " " + BYTE_UNITS[0] : String.format("%.2f %s", value, BYTE_UNITS[unit]); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Keeps the end of the text, putting the ellipsis in front of it, so the whole is at most max long. */
    public static String leftShorten(String text, int max, String ellipsis) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // "abcdefghij", max 6, ellipsis "..." keeps the last 3 characters and gives "...hij".
        return ellipsis + text.substring(text.length() - Math.max(0, max - ellipsis.length()));
    }

    public static String trimLeft(String text) {
        int i = 0;
        // Character.isWhitespace decides what counts as whitespace, as it does in trimRight.
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return text.substring(i);
    }

    public static String trimRight(String text) {
        int i = text.length();
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        return text.substring(0, i);
    }

    public static String removeWhitespace(String text) {
        // Without UNICODE_CHARACTER_CLASS, \s matches only ASCII whitespace.
        return text.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean endsWith(String text, char c) {
        return text != null && !text.isEmpty() && text.charAt(text.length() - 1) == c;
    }

    public static String toText(List<String> lines) {
        return String.join(NEWLINE, lines);
    }

    /** 1234 gives "1.2k", 2500000 gives "2.5M"; below 1000 the number itself. */
    public static String doubleToLossyHumanReadable(double number) {
        double value = number;
        int unit = 0;
        // Steps by 1000, not 1024, and stops at E.
        while (Math.abs(value) >= 1000 && unit < LOSSY_UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        // "#.#" rounds half-even in the default locale, so 1250 gives "1.2k".
        return new DecimalFormat("#.#").format(value) + LOSSY_UNITS[unit]; //$NON-NLS-1$
    }

    /** Wraps each line of the text at word boundaries so that no line is longer than width where a word allows. */
    public static String formatIntoParagraphs(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty lines and, below, runs of spaces, so blank lines and
        // repeated spaces survive.
        for (String line : text.split(NEWLINE, -1)) {
            if (out.length() > 0) {
                out.append(NEWLINE);
            }
            int lineLength = 0;
            for (String word : line.split(" ", -1)) { //$NON-NLS-1$
                // The first word of a line is never wrapped, so a word longer than width stays on
                // a line of its own.
                if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                    out.append(NEWLINE);
                    lineLength = 0;
                } else if (lineLength > 0) {
                    out.append(' ');
                    lineLength++;
                }
                out.append(word);
                lineLength += word.length();
            }
        }
        return out.toString();
    }

    /** UTF-8 text, a leading byte order mark dropped. */
    public static String decodeBytes(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Only a single leading U+FEFF is dropped; one further in stays.
        return text.startsWith("\uFEFF") ? text.substring(1) : text; //$NON-NLS-1$
    }

    public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String text) {
        // A lone \r is left as it is.
        return text.replace("\r\n", NEWLINE); //$NON-NLS-1$
    }
}
