/*
 * Reads the JVM's sun.arch.data.model property; both checks return false when it is absent.
 */
package t3.utils;

public class Bitness {
    public static String get() {
        return System.getProperty("sun.arch.data.model");
    }

    public static boolean is32() {
        return "32".equals(get());
    }

    public static boolean is64() {
        return "64".equals(get());
    }
}
