/*
 * Declares a single no-argument refresh() operation for implementers.
 */
package t3.utils;

public interface Refreshable {
    public void refresh();
}
