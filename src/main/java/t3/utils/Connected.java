/*
 * Gives an object its connection and database; by default the collection is null and the object
 * closes when the connection closes.
 */
package t3.utils;

import t3.utils.connman.Connection;

public interface Connected {
    Connection getConnection();
    default boolean closeOnConnectionClose() { return true; };
    String getDatabase();
    default String getCollection() { return null; }
}
