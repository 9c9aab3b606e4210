package t3.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class Path {

    /**
     * If the given path is not an absolute path, returns the given path resolved against the user home directory.
     * <p>
     * If the given path is an absolute path, returns the given path back.
     */
    public static String toAbsolutePath(final String path) {
        java.nio.file.Path targetLocationPath = Paths.get(path);

        if (targetLocationPath.isAbsolute()) {
            return path;
        }

        java.nio.file.Path homePath = Paths.get(System.getProperty("user.home"));

        return homePath.resolve(path).toString();
    }

    /**
     * Returns true when the file is absent, or when the user confirms replacing it in a dialog.
     */
    public static boolean confirmOverwrite(Shell parent, String path) {

        if (Files.exists(Paths.get(path))) {

            return MessageDialog.openConfirm(parent,
                                             "Confirm Save As",
                                             String.format("%s already exists.\nDo you want to replace it?",
                                                                   Paths.get(path).getFileName()));

        }
        return true;
    }

}
