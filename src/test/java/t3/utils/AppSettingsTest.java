/*
 * Runs against the real per-user settings folder and shares AppProperties.INSTANCE and App's
 * static tool and edition across tests. The BeforeAll step selects the DM tool, deletes saved
 * properties and loads fresh ones. Dialogs block in their own event loop, so each test registers a
 * Ui.whenShellOpens driver before opening one and then checks the driver's effect, mostly after a
 * reload from disk.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.properties.AppProperties;
import t3.utils.properties.GUIConfigurationSettings;
import t3.utils.properties.ShellExecutablePath;

/** Settings paths and logging, the licence agreement, preferences, the Preferences and About dialogs. */
class AppSettingsTest {

    @BeforeAll
    static void startAsTheHostDoes() throws Exception {
        // Settings paths depend on the current tool, so it is set before the properties file is
        // looked up.
        App.setCurrentTool(App.T3Tools.DM);
        // a first start: nothing saved yet
        Files.deleteIfExists(App.getPathToolSettings("properties.dat"));
        AppProperties.INSTANCE.load(AppSettingsTest.class);
    }

    @Test
    void settingsPathsFollowToolAndEditionAndLoggingWritesThere() throws Exception {
        Path home = Paths.get(System.getProperty("user.home"));
        // Core edition with the DM tool: a name resolves under ~/.3T/data-man-mongodb.
        assertEquals(home.resolve(".3T/data-man-mongodb/a.settings"), App.getPathToolSettings("a.settings"));
        try {
            Edition.setEdition(Edition.Type.ENTERPRISE);
            assertEquals(home.resolve(".3T/mongochef-enterprise"), App.getPathToolSettings());
            App.setCurrentTool(App.T3Tools.SE);
            assertEquals("schema-explorer-enterprise", App.getInternalAppName());
            assertTrue(Files.isDirectory(App.getPathToolSettingsRoamed(App.T3Tools.SE, "x").getParent()));
            App.setCurrentTool(App.T3Tools.Unknown);
            assertNull(App.getPathToolSettings("a.settings"));
        } finally {
            Edition.setEdition(Edition.Type.CORE);
            App.setCurrentTool(App.T3Tools.DM);
        }

        App.configureLogging();
        Logger.warn("logged for the test");
        Path log = App.getPathToolSettings("log.txt");
        // The line need not be on disk the moment warn returns, so the file is polled for up to
        // 5000 ms with events pumped; a timeout returns false and fails the test.
        assertTrue(Ui.waitFor(() -> {
            try {
                return Files.exists(log) && new String(Files.readAllBytes(log)).contains("logged for the test");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    void licenceAgreementIsShownUntilAccepted() throws Exception {
        Shell parent = Ui.shell();
        AtomicBoolean shown = new AtomicBoolean();
        // Registered before displayEula, which blocks while the dialog is open; the shell is
        // picked by its "I ACCEPT" button, not by title.
        Ui.whenShellOpens(s -> !Ui.findAll(s, Button.class, b -> "I ACCEPT".equals(b.getText())).isEmpty(), s -> {
            shown.set(true);
            assertTrue(Ui.find(s, Text.class, t -> true).getText().contains("licence agreement"));
            Ui.click(Ui.button(s, "I ACCEPT"));
        });
        App.displayEula(AppSettingsTest.class, parent);
        assertTrue(shown.get());

        // a second start reads the acceptance back from disk and shows nothing
        shown.set(false);
        // The acceptance is now stored, so this call must return without a dialog; the flush lets
        // queued events run before shown is checked.
        App.displayEula(AppSettingsTest.class, parent);
        Ui.flush();
        assertFalse(shown.get());
        assertTrue(AppProperties.INSTANCE.hasAcceptedEula("1.0.0.0"));
        parent.dispose();
    }

    @Test
    @SuppressWarnings("unchecked")
    void preferencesAnswersAndWindowSizesSurviveAReload() throws Exception {
        AppProperties.INSTANCE.setInitNumDocsInDocsView(123);
        AppProperties.INSTANCE.save();
        // Changing the in-memory value after saving means reading 123 back proves reload came from
        // the file.
        AppProperties.INSTANCE.setInitNumDocsInDocsView(1);
        AppProperties.INSTANCE.reload();
        assertEquals(123, AppProperties.INSTANCE.getInitNumDocsInDocsView());

        // a version 23 file that kept the shell off the path moves to a path the user gives
        Path properties = App.getPathToolSettings("properties.dat");
        // properties.dat is a zip whose entry, named after the internal app name, holds the
        // settings map as XStream XML.
        String entry = "3T." + App.getInternalAppName() + ".properties";
        Map<String, Object> stored;
        try (ZipFile zip = new ZipFile(properties.toFile())) {
            stored = (Map<String, Object>) new XStream().fromXML(zip.getInputStream(zip.getEntry(entry)));
        }
        // Makes the file look like version 23 with the shell off the path and no source field;
        // reload must migrate this to USER_SPECIFIED.
        stored.put("PropertiesFileVersion", 23);
        stored.remove("shellExecutablePathSource");
        stored.put("useMegaShellExecutableOnPath", false);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(properties))) {
            out.putNextEntry(new ZipEntry(entry));
            new XStream().toXML(stored, out);
        }
        AppProperties.INSTANCE.reload();
        assertEquals(ShellExecutablePath.Source.USER_SPECIFIED, AppProperties.INSTANCE.getShellExecutablePathSource());
        // Writes the migrated form back so later reloads read a current file.
        AppProperties.INSTANCE.save();

        // a "don't ask again" answer is kept and answers the next question without a dialog
        Shell parent = Ui.shell();
        Ui.whenShellOpens("Question", s -> {
            Ui.click(Ui.find(s, Button.class, b -> b.getText().contains("again")));
            Ui.click(Ui.button(s, "No"));
        });
        // The driver ticks the "again" box and clicks No, reported as 1; after a reload the same
        // key must again give 1, with no driver registered to answer a dialog.
        assertEquals(1, MessageDialogs.openDontAskAgainDialog(parent, "Question", "Really?", MessageDialog.QUESTION,
                "test_key", "Yes", "No", true, -1));
        AppProperties.INSTANCE.reload();
        assertEquals(1, MessageDialogs.openDontAskAgainDialog(parent, "Question", "Really?", MessageDialog.QUESTION,
                "test_key", "Yes", "No", true, -1));

        GUIConfigurationSettings sizes = AppProperties.INSTANCE.getShellSizePositionSettings();
        sizes.saveSize("main", new Point(640, 40));
        sizes.saveLocation("main", new Point(-20, 30));
        sizes.saveWeights("main", new int[] { 30, 70 });
        sizes.saveMaximized("main", true);
        sizes.reload();
        // The saved height of 40 comes back as 100, so a minimum height applies; the width and the
        // negative x position come back unchanged.
        assertEquals(new Point(640, 100), sizes.loadSize("main", null));
        assertEquals(new Point(-20, 30), sizes.loadLocation("main", null));
        assertArrayEquals(new int[] { 30, 70 }, sizes.loadWeights("main", null));
        assertTrue(sizes.loadMaximized("main", false));
        parent.dispose();
    }

    @Test
    void settingsFilesKeepTypesAndOrder() {
        Path file = App.getPathToolSettings("order.settings");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("b", 2);
        map.put("a", new LinkedHashMap<>(Map.of("k", "v")));
        // write reports true on success and false for a null path; read returns an equal map with
        // keys in insertion order, and null for a missing file.
        assertTrue(SettingsReaderWriter.write(file, map));
        assertEquals(map, SettingsReaderWriter.read(file, null));
        assertEquals("[b, a]", SettingsReaderWriter.read(file, null).keySet().toString());
        assertFalse(SettingsReaderWriter.write(null, map));
        assertNull(SettingsReaderWriter.read(file.resolveSibling("missing.settings"), null));
    }

    @Test
    void preferencesDialogSavesAndAboutShowsTheAgreement() {
        Shell parent = Ui.shell();
        Ui.whenShellOpens("Preferences", s -> {
            // The docs field is found by its text matching the currently stored value.
            Text docs = Ui.find(s, Text.class, t -> t.getText().equals(String.valueOf(AppProperties.INSTANCE.getInitNumDocsInDocsView())));
            docs.setText("77");
            Ui.click(Ui.button(s, "OK"));
        });
        new PropertiesDialog(parent, PropertiesDialog.T3Tools.DM, PropertiesDialog.PropertiesMode.CommercialLicenseUser).open();
        AppProperties.INSTANCE.reload();
        // OK saved the field, so the value reloaded from disk is 77.
        assertEquals(77, AppProperties.INSTANCE.getInitNumDocsInDocsView());

        AtomicBoolean agreement = new AtomicBoolean();
        Ui.whenShellOpens(s -> s.getText().startsWith("About"), s -> {
            TabFolder tabs = Ui.find(s, TabFolder.class, t -> true);
            // True only when the second tab is titled License Agreement and its text control holds
            // the agreement.
            agreement.set(tabs.getItem(1).getText().equals("License Agreement")
                    && Ui.find((org.eclipse.swt.widgets.Composite) tabs.getItem(1).getControl(), Text.class, t -> true).getText().contains("licence agreement"));
            Ui.click(Ui.button(s, "OK"));
        });
        new AboutDialog(parent, "Tool", "1.0").open();
        assertTrue(agreement.get());
        parent.dispose();
    }
}
