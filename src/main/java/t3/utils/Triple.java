package t3.utils;

/**
 * Three mutable values carried together, e.g. a dialog's key, value and write option.
 */
public class Triple<A, B, C> {
    /**
     * Fields start as null and may be set at any time.
     */
    public A first;
    public B second;
    public C third;
}
