/*
 * Resolves where each tool keeps its per-user settings, sets up logging, and stops startup until
 * the licence agreement is accepted. The static currentTool and the edition in Edition together
 * choose the directory name inside a hidden folder in the user's home directory. The path methods
 * create the folders they need on demand and return null when a folder cannot be made. Because
 * configureLogging and the path helpers read that shared state, setCurrentTool and
 * Edition.setEdition must be called before them. displayEula reads the jar manifest version and
 * AppProperties to decide whether to show EulaDialog.
 */
package t3.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.labelers.CountLabeler;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.RollingFileWriter;

import t3.utils.gui.dialogs.EulaDialog;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;

public class App {
    /**
     * Resolves against whichever tool setCurrentTool last stored.
     */
    public static Path getPathToolSettings() {
        return getPathToolSettings(currentTool);
    }

    /**
     * The directory name comes from getInternalAppName(). Files.createDirectories makes any
     * missing parents and does not fail if the folder already exists. Returns null when no name is
     * known or creation fails, so every caller must check for null.
     */
    public static Path getPathToolSettings(T3Tools tool) {
        final String dir = getInternalAppName();
        if (dir == null) {
            Logger.error("No app directory configured for '" + tool + "'.");
            return null;
        }
        final Path result = Paths.get(System.getProperty("user.home"), ".3T", dir);
        try {
            return Files.createDirectories(result);
        } catch (IOException e) {
            Logger.error(e, "Unable to create app directory for '" + tool + "'.");
            return null;
        }
    }

    public static Path getPathToolSettings(T3Tools tool, String fileName) {
        final Path hiddenDir = getPathToolSettings(tool);
        if (hiddenDir == null) {
            return null;
        }
        // Only the path is built here; the file itself is not created.
        return Paths.get(hiddenDir.toString(), fileName);
    }

    public static Path getPathToolSettings(String fileName) {
        final Path hiddenDir = getPathToolSettings(currentTool);
        if (hiddenDir == null) {
            return null;
        }
        return Paths.get(hiddenDir.toString(), fileName);
    }

    /**
     * Puts the file in a "roaming" subfolder of the tool directory, creating that subfolder first.
     * Returns null if either folder cannot be made.
     */
    public static Path getPathToolSettingsRoamed(T3Tools tool, String filename) {
        final Path tollSettingsRoot = getPathToolSettings(tool);
        if (tollSettingsRoot == null) { return null; }
        final Path path = Paths.get(tollSettingsRoot.toString(), "roaming");
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }

        return Paths.get(path.toString(), filename);
    }

    /**
     * This is the parent folder shared by all tool directories, created on demand.
     */
    public static Path getPathCommonSettings() {
        final Path path = Paths.get(System.getProperty("user.home"), ".3T");
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }
    }

    public static Path getPathCommonSettings(String fileName) {
        final Path root = getPathCommonSettings();
        if (root == null) {
            return null;
        }
        return Paths.get(root.toString(), fileName);
    }

    public static Path getPathCommonSettingsRoamed() {
        final Path path = Paths.get(System.getProperty("user.home"), ".3T", "roaming");
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }
    }

    public static Path getPathCommonSettingsRoamed(String fileName) {
        final Path root = getPathCommonSettingsRoamed();
        if (root == null) {
            return null;
        }
        return Paths.get(root.toString(), fileName);
    }

    /**
     * The log file lives in the tool directory, so the tool must be set first. On any failure the
     * method only logs an error and leaves tinylog's existing configuration unchanged.
     */
    public static void configureLogging() {
        if (T3Tools.Unknown.equals(currentTool)) {
            Logger.error("Tools was not configured.");
            return;
        }
        final Path logFile = getPathToolSettings(currentTool, "log.txt");
        if (logFile == null) {
            Logger.error("Unable to configure logging for '" + currentTool + "'.");
            return;
        }

        // Only the presence of this property matters, not its value. Both branches roll log.txt at
        // 4 * 1024 * 1024 = 4,194,304 bytes and keep 10 numbered backups. Console mode also adds a
        // console writer and lowers the level from WARNING to DEBUG.
        if (System.getProperties().containsKey("3t.logToConsole")) {
            Configurator.defaultConfig()
                .writer(new RollingFileWriter(logFile.toString(), 10, new CountLabeler(), new SizePolicy(4 * 1024 * 1024)))
                .addWriter(new ConsoleWriter())
                .level(Level.DEBUG)
                .activate();
        }
        else {
            Configurator.defaultConfig()
                .writer(new RollingFileWriter(logFile.toString(), 10, new CountLabeler(), new SizePolicy(4 * 1024 * 1024)))
                .level(Level.WARNING)
                .activate();
        }
    }

    // exits the application if the eula is shown and not accepted
    public static void displayEula(Class<?> appClass, Shell shell) {
        if (OperatingSystem.isWindows()) {
            return;
        }

        // Reloading first makes the check see the most recently stored acceptance.
        AppProperties.INSTANCE.reload();
        // The default is true, so if the manifest cannot be read and the dummy-metadata property
        // is absent, the error is logged and the dialog is still shown.
        boolean showEula = true;
        try {
            // Acceptance is looked up by the jar's long version number.
            final Metadata metadata = JarReader.getManifestMetadata(appClass);
            showEula = !AppProperties.INSTANCE.hasAcceptedEula(metadata.getLongVersionNumber());
        } catch (IOException e) {
            if (System.getProperties().containsKey("3t.useDummyMetadata")) {
                showEula = !AppProperties.INSTANCE.hasAcceptedEula("1.0.0.0");
            } else {
                Logger.error(e, "Unable to read manifest metadata for '" + appClass.getCanonicalName() + "'.");
            }
        }

        if (!showEula) {
            return;
        }

        final EulaDialog dialog = new EulaDialog(appClass, shell);
        dialog.create();
        // Any return code other than OK ends the process with exit status 1.
        if (dialog.open() != EulaDialog.OK) {
            System.exit(1);
        }
    }

    /**
     * Enterprise is tested before Pro, so Enterprise wins if both checks could match. Unknown
     * falls to the default and returns null, which makes every tool path method return null.
     */
    public static String getInternalAppName() {
        switch (currentTool) {
            case DM:
                if (Edition.isEnterprise()) {
                    return "mongochef-enterprise";
                }
                if (Edition.isPro()) {
                    return "mongochef-pro";
                }
                return "data-man-mongodb";
            case DCS:
                if (Edition.isEnterprise()) {
                    return "data-compare-enterprise";
                }
                return "data-comp-gui";
            case SE:
                if (Edition.isEnterprise()) {
                    return "schema-explorer-enterprise";
                }
                return "schema-explorer-mongodb";
            default:
                return null;
        }
    }

    public enum T3Tools {
        DM, DCS, SE, Unknown;

        /**
         * Only the first constant's display name depends on the edition. Unknown gets the generic
         * default.
         */
        public String getName() {
            switch (this) {
                case DM:
                    if (Edition.isEnterprise()) {
                        return "MongoChef Enterprise";
                    }
                    if (Edition.isPro()) {
                        return "MongoChef Pro";
                    }
                    return "MongoChef Core";
                case DCS:
                    return "Data Compare & Sync";
                case SE:
                    return "Schema Explorer";
                default:
                    return "3T Tool";
            }
        }
    }

    /**
     * This is shared by all static methods. While it is Unknown, configureLogging refuses to run
     * and getInternalAppName returns null.
     */
    private static T3Tools currentTool = T3Tools.Unknown;

    public static T3Tools getCurrentTool() {
        return currentTool;
    }

    public static void setCurrentTool(T3Tools currentTool) {
        App.currentTool = currentTool;
    }
}
