/*
 * Drives the export wizard and the export, import and copy collection dialogs in SWT shells
 * without blocking. Each test finds widgets through the Ui helpers, sets them as a user would and
 * presses the closing button, then reads back the options the wizard or dialog kept. The wizard
 * test walks its pages in a fixed order with Next: the format radios, then a fields page built
 * from two sample documents, then the target radios and path, then Finish. The collection test
 * shares one temporary folder and one Connection across three dialogs and picks combo entries by
 * index, so it depends on the order in which each dialog fills its combos.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import t3.utils.Ui;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.FakeConnector;
import t3.utils.docsview.Host;

/** The export wizard and the export, import and copy collection dialogs. */
class ExportImportDialogsTest {

    /**
     * One connection object, built from a default ConnectionInfo, is handed to every dialog and to
     * the wizard below.
     */
    private final Connection connection = new Connection(new ConnectionInfo(), "client", null);

    private static void next(Shell shell) {
        // Takes the first button whose text contains Next, then flushes pending events so the
        // following page is built before the next widget lookup.
        Ui.click(Ui.find(shell, Button.class, b -> b.getText().contains("Next")));
        Ui.flush();
    }

    /** Selects a radio button as a click does: its siblings are cleared first. */
    private static void choose(Button radio) {
        // Setting a radio's selection in code does not clear the others, so every radio with the
        // same parent is unset first; without this two radios could both read as selected.
        for (org.eclipse.swt.widgets.Control sibling : radio.getParent().getChildren()) {
            if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
                ((Button) sibling).setSelection(false);
            }
        }
        radio.setSelection(true);
        // setSelection raises no event, so the Selection event is sent by hand for the page's
        // listeners to react to the new choice.
        radio.notifyListeners(SWT.Selection, new Event());
        Ui.flush();
    }

    @Test
    void exportWizardCollectsACsvExportToAFile() throws Exception {
        Shell parent = Ui.shell();
        // FakeConnector stands behind the ConnectionManager so the wizard needs no live server.
        ExportWizard wizard = new ExportWizard(new ConnectionManager(new FakeConnector()), null, connection, "shop", "items", () -> null);
        wizard.setCSVExportEnabled(true);
        // The field names here are _id and name, then _id and qty, so their union is three names:
        // _id, name, qty.
        wizard.setSampleDocs(Arrays.asList(Host.doc("_id", "a", "name", "ann"), Host.doc("_id", "b", "qty", 2)));
        ExportWizardDialog dialog = new ExportWizardDialog(parent, wizard);
        // With blocking turned off, open returns at once and the test drives the shell itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Shell shell = dialog.getShell();
        // The steps rely on this page order: one Next reaches the format radios, and two more
        // after choosing CSV reach the fields page.
        next(shell);
        choose(Ui.button(shell, "CSV"));
        next(shell);
        next(shell);
        // the fields page starts with every field the sample documents hold
        Tree chosen = Ui.findAll(shell, Tree.class, t -> t.isVisible() && t.getItemCount() > 0).get(0);
        // Three items: _id appears in both documents but is listed once, next to name and qty.
        assertEquals(3, chosen.getItemCount());
        next(shell);
        // The match is on exact text among visible buttons only, because pages that are not shown
        // may still hold buttons.
        choose(Ui.find(shell, Button.class, b -> b.isVisible() && "File".equals(b.getText())));
        String target = Files.createTempDirectory("export").resolve("items.csv").toString();
        // The only visible editable text on this page takes the path; a fresh temporary directory
        // gives each run its own target.
        Ui.find(shell, Text.class, t -> t.isVisible() && t.getEditable()).setText(target);
        next(shell);
        Ui.click(Ui.find(shell, Button.class, b -> b.getText().contains("Finish")));

        ExportOptions options = wizard.getOptions();
        assertEquals(ExportContainer.FILE, options.getTarget());
        assertEquals(ExportFormat.CSV, options.getExportFormat());
        assertEquals(target, options.getFileOptions().filePath);
        List<String> summary = new java.util.ArrayList<>();
        options.getCsvFieldsStrings(summary);
        // The first summary line is dropped and the rest are trimmed, so only the chosen field
        // names and their order are compared.
        assertEquals(Arrays.asList("_id", "name", "qty"), summary.subList(1, summary.size()).stream().map(String::trim).collect(java.util.stream.Collectors.toList()));
        // Disposing the parent shell also disposes the wizard's shell, which is its child.
        parent.dispose();
    }

    @Test
    void collectionDialogsReturnTheChoicesMade() throws Exception {
        Shell parent = Ui.shell();
        File folder = Files.createTempDirectory("collections").toFile();

        // No collection is ticked or unticked, so the later check that both come back in the given
        // order shows that they all start selected.
        ExportCollectionsDialog export = new ExportCollectionsDialog(parent, connection, "shop", Arrays.asList("orders", "customers"));
        export.setBlockOnOpen(false);
        export.open();
        // The dialog's first editable text is taken as the target folder.
        Ui.find(export.getShell(), Text.class, t -> t.getEditable()).setText(folder.getPath());
        Combo format = Ui.find(export.getShell(), Combo.class, c -> true);
        // Index 1 of the dialog's only combo is the entry the assert below expects to be
        // JSON_MONGOEXPORT; select raises no event, so the listener is notified by hand.
        format.select(1);
        format.notifyListeners(SWT.Selection, new Event());
        Ui.click(Ui.button(export.getShell(), "Export"));
        assertEquals(Arrays.asList("orders", "customers"), export.getSelectedCollections());
        assertEquals(folder, export.getTargetFolder());
        assertEquals(ExportFormat.JSON_MONGOEXPORT, export.getExportFormat());

        ImportCollectionsDialog importDialog = new ImportCollectionsDialog(parent, connection, "shop");
        importDialog.setBlockOnOpen(false);
        importDialog.open();
        // The source list is filled directly, as if a file had been picked; the test never writes
        // orders.json.
        Ui.find(importDialog.getShell(), org.eclipse.swt.widgets.List.class, l -> true).add(new File(folder, "orders.json").getPath());
        Combo mode = Ui.find(importDialog.getShell(), Combo.class, c -> true);
        // Index 3 of the mode combo is the entry checked below as SKIP.
        mode.select(3);
        mode.notifyListeners(SWT.Selection, new Event());
        // The click is expected to turn the validation choice on, which isValidateJsonSelected
        // confirms.
        Ui.click(Ui.find(importDialog.getShell(), Button.class, b -> b.getText().contains("Validate")));
        Ui.click(Ui.button(importDialog.getShell(), "Import"));
        assertEquals(Arrays.asList(new File(folder, "orders.json").getPath()), importDialog.getSourceFiles());
        assertEquals(DocumentInsertionMode.SKIP, importDialog.getInsertionMode());
        assertTrue(importDialog.isValidateJsonSelected());

        // No widget is touched for indices, yet isIndicesCopied is asserted true below.
        CopyCollectionDialog copy = new CopyCollectionDialog(parent, "orders", true);
        copy.setDatabaseInfo(connection, "shop", "orders", connection, "backup");
        copy.setBlockOnOpen(false);
        copy.open();
        List<Combo> combos = Ui.findAll(copy.getShell(), Combo.class, c -> true);
        // Index 1 of the first combo is the entry checked below as TRUNCATE, and the event is
        // raised by hand as above.
        combos.get(0).select(1);
        combos.get(0).notifyListeners(SWT.Selection, new Event());
        // The apply-to-all button is matched by the start of its text.
        Ui.click(Ui.find(copy.getShell(), Button.class, b -> b.getText().startsWith("Apply to all")));
        Ui.click(Ui.button(copy.getShell(), "Copy Collection"));
        assertEquals(CopyMode.TRUNCATE, copy.getCopyMode());
        assertTrue(copy.isApplyToAll());
        assertTrue(copy.isIndicesCopied());
        parent.dispose();
    }
}
