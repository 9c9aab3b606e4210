package t3.utils;

/**
 * A part of a text, from start (inclusive) to end (exclusive).
 */
public class Range {
    /**
     * Nothing checks that start is at most end.
     */
    public final int start;
    public final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
