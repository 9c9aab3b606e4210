package t3.utils;

public class FileHelpers {

    /** "~" or "~/x" becomes the user's home directory or a path below it; other paths stay. */
    public static String resolveTilde(String path) {
        // Forward and back slashes are both taken after the tilde; "~user" and null stay
        // unchanged.
        if (path != null && (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return System.getProperty("user.home") + path.substring(1); //$NON-NLS-1$
        }
        return path;
    }
}
