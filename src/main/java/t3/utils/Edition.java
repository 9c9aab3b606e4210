/*
 * Holds the process-wide edition, CORE by default. App reads it for directory and display names,
 * so set it early.
 */
package t3.utils;

public class Edition {
    public enum Type { CORE, PRO, ENTERPRISE }
    private static Type edition = Type.CORE;
    public static boolean isEnterprise() { return edition == Type.ENTERPRISE; }
    public static boolean isPro() { return edition == Type.PRO; }
    public static void setEdition(Type edition) { Edition.edition = edition; }
}
