/*
 * Serializes a value to text, returning the text together with the ranges marked as non-portable.
 */
package t3.utils;

import java.util.ArrayList;

public interface DBValueSerializer {
    class Result {
        public String text;
        public ArrayList<Range> nonPortable;
    }

    Result serialize(Object value);
    Result serialize(Object value, SerializationOption option);
}
