/*
 * Turns CSV input into typed documents and checks the import dialogs. Header names with dotted
 * parts become nested objects, and numeric parts become arrays. Each column's type is detected
 * from sampled rows and stored in CsvOptions, then the importer is rewound and read as documents.
 * Further tests cover buffer input without a header or with an unreadable header, the preview
 * dialog, and changing a column's type in the wizard's NatTable.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.edit.command.UpdateDataCommand;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.Ui;
import t3.utils.docsview.Host;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/** A CSV file read into typed documents, and the CSV import wizard choosing a column type. */
class CsvImportTest {

    /**
     * The relative path is resolved against the working directory, so the tests expect to run from
     * the project root.
     */
    private static final String PEOPLE = new File("src/test/resources/t3/utils/export/people.csv").getAbsolutePath();

    @Test
    void csvFileIsReadIntoTypedNestedDocumentsWithArrays() throws Exception {
        CsvOptions options = new CsvOptions();
        options.isLeaveNullEmpty = false;
        options.trimLeadingSpaces = true;
        options.trimTrailingSpaces = true;
        DocumentImporterFromCSVFile importer = new DocumentImporterFromCSVFile(PEOPLE, options);
        importer.init();
        assertEquals(Arrays.asList("name", "age", "address.city", "tags.0", "tags.1", "pts.0.x", "pts.1.x", "joined"), importer.getHeaders());

        // Sampling reads rows from the importer, which is why rewind is needed before documents
        // are read. Types must be in the options before readNDocuments.
        List<List<String>> rows = importer.getNRowsOrLess(10);
        options.fieldTypes = new FieldType[rows.get(0).size()];
        for (int column = 0; column < options.fieldTypes.length; column++) {
            // A copy of the loop index is needed because the lambda only accepts effectively final
            // variables.
            int c = column;
            // Only non-empty cells are passed to type detection, so blank cells don't affect a
            // column's type; for example, age (column 1) comes out as NUMBER_INT and joined
            // (column 7) as BOOLEAN.
            options.fieldTypes[column] = DocumentImporterFromCSVBuffer.detectType(rows.stream().map(r -> r.get(c)).filter(v -> !v.isEmpty()).toArray(String[]::new));
        }
        assertEquals(FieldType.NUMBER_INT, options.fieldTypes[1]);
        assertEquals(FieldType.BOOLEAN, options.fieldTypes[7]);

        importer.rewind();
        List<Document> docs = importer.readNDocuments(10);
        assertEquals(2, docs.size());
        Document ann = docs.get(0);
        assertEquals(31, ann.getFieldValue("age"));
        assertEquals(true, ann.getFieldValue("joined"));
        assertEquals("Oslo", ((ObjectField) ann.getField("address")).getFieldValue("city"));
        assertEquals(Arrays.asList("red", "blue"), values((ArrayField) ann.getField("tags")));

        // empty cells leave no placeholders behind, in every array
        Document bob = docs.get(1);
        assertEquals(Arrays.asList("green"), values((ArrayField) bob.getField("tags")));
        ArrayField pts = (ArrayField) bob.getField("pts");
        assertEquals(1, pts.getElements().size());
        // Bob's only point came from the pts.1.x column but is stored at index 0, because the
        // empty pts.0 cells are dropped rather than kept as a gap.
        assertEquals(2, ((ObjectField) pts.getElement(0)).getFieldValue("x"));
        assertEquals(1, ((ArrayField) ann.getField("pts")).getElements().size());
    }

    private static List<Object> values(ArrayField array) {
        return array.getElements().stream().map(f -> f.getValue()).collect(Collectors.toList());
    }

    @Test
    void withoutAHeaderRowPreviewsGiveTheRowsAsked() throws Exception {
        CsvOptions options = new CsvOptions();
        // With noHeader, headers are generated as Field_0, Field_1, and so on, and the first line
        // counts as data. Asking for 2 rows of the 3 returns exactly 2.
        options.noHeader = true;
        DocumentImporterFromCSVBuffer importer = new DocumentImporterFromCSVBuffer(new StringReader("1,a\n2,b\n3,c\n"), options);
        importer.init();
        assertEquals(Arrays.asList("Field_0", "Field_1"), importer.getHeaders());
        assertEquals(2, importer.getNRowsOrLess(2).size());
    }

    @Test
    void aHeaderTheParserCannotReadFallsBackToWholeLines() throws Exception {
        // The header's quote is never closed, so the parse error is flagged and every line, header
        // included, is kept whole as a single-cell row.
        DocumentImporterFromCSVBuffer importer = new DocumentImporterFromCSVBuffer(new StringReader("\"name,age\n1,2\n3,4\n"), new CsvOptions());
        importer.init();
        assertTrue(importer.isParseError());
        assertEquals(Arrays.asList("\"name,age"), importer.getHeaders());
        assertEquals(Arrays.asList(Arrays.asList("1,2"), Arrays.asList("3,4")), importer.getNRowsOrLess(10));
    }

    @Test
    void importDialogPreviewsTheFile() throws Exception {
        Shell shell = Ui.shell();
        ImportCSVDialog dialog = new ImportCSVDialog(shell, new Host().converter, PEOPLE);
        // A non-blocking open returns at once, so the test can inspect the dialog's widgets.
        dialog.setBlockOnOpen(false);
        dialog.open();
        org.eclipse.swt.widgets.Table preview = Ui.find(dialog.getShell(), org.eclipse.swt.widgets.Table.class, t -> t.getColumnCount() > 0);
        assertEquals(2, preview.getItemCount());
        assertEquals("ann", preview.getItem(0).getText(0));

        // a new delimiter previews the file again, and a short row fills the cells it has
        File shortRows = File.createTempFile("short", ".csv");
        java.nio.file.Files.write(shortRows.toPath(), "name;age\nann;30\nbob\n".getBytes());
        ImportCSVDialog semicolons = new ImportCSVDialog(shell, new Host().converter, shortRows.getPath());
        semicolons.setBlockOnOpen(false);
        semicolons.open();
        // Setting ";" as the delimiter re-previews the file. Bob's row has only one value, so only
        // its first cell is filled.
        Ui.find(semicolons.getShell(), org.eclipse.swt.widgets.Combo.class, c -> true).setText(";");
        preview = Ui.find(semicolons.getShell(), org.eclipse.swt.widgets.Table.class, t -> t.getColumnCount() > 0);
        assertEquals("age", preview.getColumn(1).getText());
        assertEquals("bob", preview.getItem(1).getText(0));
        shell.dispose();
    }

    @Test
    void wizardPagesChooseAColumnType() {
        Shell shell = Ui.shell();
        ImportCSVWizard wizard = new ImportCSVWizard(PEOPLE, new Host().converter);
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Ui.click(Ui.find(dialog.getShell(), Button.class, b -> b.getText().contains("Next")));
        Ui.flush();
        NatTable table = Ui.find(dialog.getShell(), NatTable.class, t -> true);
        int ageRow = -1;
        int nameColumn = -1;
        // The type grid lists one header per row, with its type in the column to the right. The
        // search stops at the first row holding "age".
        for (int row = 0; row < table.getRowCount() && ageRow < 0; row++) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                if ("age".equals(table.getDataValueByPosition(col, row))) {
                    ageRow = row;
                    nameColumn = col;
                }
            }
        }
        assertTrue(ageRow >= 0);
        assertEquals("Integer", table.getDataValueByPosition(nameColumn + 1, ageRow));
        // Writing "Long" into the type cell must update the wizard's options. The header list is
        // trimmed before looking up age's index, so padded header names still match.
        table.doCommand(new UpdateDataCommand(table, nameColumn + 1, ageRow, "Long"));
        int age = wizard.getCsvOptions().csvHeaders.stream().map(String::trim).collect(Collectors.toList()).indexOf("age");
        assertEquals(FieldType.NUMBER_LONG, wizard.getCsvOptions().fieldTypes[age]);
        Ui.click(Ui.find(dialog.getShell(), Button.class, b -> b.getText().contains("Finish")));
        assertEquals(PEOPLE, wizard.getFilePath());
        shell.dispose();
    }
}
