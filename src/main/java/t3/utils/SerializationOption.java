/*
 * Three constants naming serialization choices; nothing attaches behavior to them here.
 */
package t3.utils;

public enum SerializationOption {
            FIELD_WITH_FULL_PATHNAME,
            FIELD_VALUE_ONLY,
            NONE;
}
