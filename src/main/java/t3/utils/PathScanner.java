/*
 * Finds an executable by looking in each PATH directory, in order, for a file with the given name.
 * It returns the first match's absolute path, or an empty string when there is none. findShell
 * searches for the static shell name set through setShell.
 */
package t3.utils;

import com.google.common.base.Strings;

import java.io.File;

public class PathScanner {
    private static String shell;
    public static String findShell() {
        return find(shell);
    }

    public static String find(String executableName) {
        String pathVariable = Strings.nullToEmpty(System.getenv("PATH"));

        // An unset PATH becomes an empty string before it is split.
        for (String path : pathVariable.split(File.pathSeparator)) {
            File f = new File(path + File.separator + executableName);
            if (f.exists())
                return f.getAbsolutePath();
        }
        return "";
    }

    public static String getShell() {
        return shell;
    }

    public static void setShell(String shell) {
        PathScanner.shell = shell;
    }
}
