/*
 * Tests the utility layer both directly and through live SWT widgets. Each test builds its input
 * in code, drives the real class or dialog, and checks what comes back. Only the first test
 * changes process-wide state, the current tool and AppProperties.INSTANCE, and it sets both before
 * its lookups. Dialog tests either register their widget actions before a blocking open(), or turn
 * blocking off and drive the shell directly. They then dispose the shell they created.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import t3.utils.datetime.Formatters;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.dialogs.FieldChooserDialog;
import t3.utils.gui.dialogs.FieldChooserTwoColsDialog;
import t3.utils.gui.dialogs.PasswordInputDialog;
import t3.utils.gui.dialogs.VersionChooserDialog;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationEntry;
import t3.utils.gui.notifications.NotificationToaster;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParser;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutableNotFoundException;
import t3.utils.properties.ShellExecutablePath;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.stringsearch.DefaultFullTextIndex;
import t3.utils.stringsearch.JsonTokenizer;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/** Finding the shell, documents, schemas and field choosers, full-text search, JSON text helpers, notifications, small dialogs, dates, and the string helpers they rest on. */
class UtilitiesTest {

    /**
     * Builds a document keyed by _id. The name becomes the id and, prefixed, the nested
     * address.city; the age is stored as NUMBER_INT; each tag becomes an unnamed string element of
     * the tags array. With no tags the empty array is still added, which the schema test relies
     * on.
     */
    static Document person(String name, int age, String... tags) {
        Document doc = new Document("doc", "_id");
        doc.addField(new Field(doc, "_id", FieldType.STRING, name));
        ObjectField address = new ObjectField(doc, "address");
        doc.addField(address);
        address.addField(new Field(address, "city", FieldType.STRING, "Town of " + name));
        doc.addField(new Field(doc, "age", FieldType.NUMBER_INT, age));
        ArrayField tagArray = new ArrayField("tags");
        doc.addField(tagArray);
        for (String tag : tags) {
            tagArray.addElement(new Field(tagArray, Field.UNSPECIFIED_ARRAY_ELEMENT_NAME, FieldType.STRING, tag));
        }
        return doc;
    }

    @Test
    void shellExecutableIsFoundWhereItIsSet() throws Exception {
        // The current tool and AppProperties.INSTANCE are shared by the whole test run, so both
        // are set here before the lookup.
        App.setCurrentTool(App.T3Tools.DM);
        Path shell = Files.createTempFile("mongo", "");
        // With the user-specified source the configured path is returned while the file exists.
        // Once the file is deleted, the same call throws ShellExecutableNotFoundException.
        AppProperties.INSTANCE.setShellExecutablePathSource(ShellExecutablePath.Source.USER_SPECIFIED);
        AppProperties.INSTANCE.setMegaShellExecutablePath(shell.toString());
        assertEquals(shell.toString(), ShellExecutablePath.get());
        Files.delete(shell);
        assertThrows(ShellExecutableNotFoundException.class, ShellExecutablePath::get);

        // With the ON_PATH source the result depends on PathScanner. The shell name sh yields an
        // executable file, and an unknown name makes the lookup throw.
        AppProperties.INSTANCE.setShellExecutablePathSource(ShellExecutablePath.Source.ON_PATH);
        PathScanner.setShell("sh");
        assertTrue(new File(ShellExecutablePath.get()).canExecute());
        PathScanner.setShell("no-such-shell-here");
        assertThrows(ShellExecutableNotFoundException.class, ShellExecutablePath::get);
    }

    @Test
    void documentsAreTreesOfTypedFieldsWithPaths() {
        Document doc = person("ann", 30, "a", "b");
        // A dotted path name walks into nested objects. The field found still reaches its root
        // document and that document's _id value.
        Field city = doc.getFieldWithPathName("address.city");
        assertEquals("address.city", city.getPathName());
        assertEquals(Arrays.asList("address", "city"), city.getPathNameAsList());
        assertSame(doc, city.getDocRoot());
        assertEquals("ann", city.getDocIdValue());
        assertTrue(doc.getField("_id").isDocId());

        ArrayField tags = (ArrayField) doc.getField("tags");
        // Index 1 is the second tag. Array elements are flagged as such and point back to their
        // array.
        assertTrue(tags.getElement(1).isArrayElement());
        assertSame(tags, tags.getElement(1).getParentArray());
    }

    @Test
    void javaScriptCommentsEndWithTheirLineAndEscapedBackslashesCloseStrings() {
        // The Java literal holds the JavaScript text '\\', an escaped backslash, so the following
        // quote really closes the string and the // after it starts a comment. Stripping removes
        // each comment up to its newline but keeps the newline. Splitting on newline still yields
        // three lines with their comments intact.
        String code = "a = 1; //\nb = '\\\\'; // note\nc = 2;";
        assertEquals("a = 1; \nb = '\\\\'; \nc = 2;", JavaScript.stripComments(code));
        assertEquals(Arrays.asList("a = 1; //", "b = '\\\\'; // note", "c = 2;"), JavaScript.split("\n", code));
        String call = "f(//\n'\\\\')";
        // The call text is ten characters long. Starting from the opening bracket at index 1, the
        // match is the final ) at index 9. That is reached only if the comment ends at the newline
        // and the string closes after the escaped backslash.
        assertEquals(call.length() - 1, JavaScript.getMatchingBracketIdx(1, call));
    }

    @Test
    void schemaIsScannedAndFieldsChosenInBothChoosers() {
        // Scanning merges fields from both documents in first-seen order, and tags stays even
        // though bob has none. Arrays come back as objects whose children are named by index, so
        // ann's single tag is child 0.
        Document schema = SchemaScanner.scan(Arrays.asList(person("ann", 1, "x"), person("bob", 2)), false);
        assertEquals(Arrays.asList("_id", "address", "age", "tags"),
                schema.getFields().stream().map(Field::getName).collect(Collectors.toList()));
        assertTrue(((ObjectField) schema.getField("address")).hasField("city"));
        assertTrue(((ObjectField) schema.getField("tags")).hasField("0"));
        // With the second argument true, the scanned tags array has no children at all.
        assertFalse(((ObjectField) SchemaScanner.scan(Arrays.asList(person("c", 3, "y")), true).getField("tags")).hasChildren());

        Shell parent = Ui.shell();
        FieldChooserDialog chooser = new FieldChooserDialog(parent, schema);
        // The handler is registered before open() because open() blocks until the dialog closes.
        // Row 2 in the scanned order is age, and Add closes the dialog with OK.
        Ui.whenShellOpens("Choose Field(s)", s -> {
            Tree tree = Ui.find(s, Tree.class, t -> true);
            tree.setSelection(tree.getItem(2));
            Ui.click(Ui.button(s, "Add"));
        });
        assertEquals(Window.OK, chooser.open());
        assertEquals("age", chooser.getSelectedFields().get(0).getName());

        FieldChooserTwoColsDialog twoCols = new FieldChooserTwoColsDialog(parent, schema);
        // With blocking off, open() returns at once. Row 0 (_id) of the first tree is moved across
        // with >, then a typed name is added, and the chosen list keeps that insertion order.
        twoCols.setBlockOnOpen(false);
        twoCols.open();
        Tree discovered = Ui.findAll(twoCols.getShell(), Tree.class, t -> true).get(0);
        discovered.setSelection(discovered.getItem(0));
        Ui.click(Ui.button(twoCols.getShell(), ">"));
        Ui.find(twoCols.getShell(), Text.class, t -> true).setText("typed.field");
        Ui.click(Ui.button(twoCols.getShell(), "Add"));
        assertEquals(Arrays.asList("_id", "typed.field"),
                twoCols.getChosenFields().stream().map(Field::getName).collect(Collectors.toList()));
        twoCols.close();
        parent.dispose();
    }

    @Test
    void fullTextSearchRanksExactMatchesFirst() {
        JsonTokenizer tokenizer = new JsonTokenizer();
        // Tokenizing drops braces, brackets, colons, commas and both kinds of quote. Keys and
        // values are kept in document order, with numbers as text.
        assertEquals(Arrays.asList("name", "Alpha", "n", "1"), tokenizer.tokenize("{\"name\": 'Alpha', n: [1]}"));

        DefaultFullTextIndex index = new DefaultFullTextIndex();
        List<Map.Entry<String, List<String>>> docs = Arrays.asList(
                new AbstractMap.SimpleEntry<>("q1", (List<String>) tokenizer.tokenize("{city: 'Berlin'}")),
                new AbstractMap.SimpleEntry<>("q2", (List<String>) tokenizer.tokenize("{city: 'Bern'}")),
                new AbstractMap.SimpleEntry<>("q3", (List<String>) tokenizer.tokenize("{age: 3}")));
        index.store((List) docs);
        // Matching ignores case, so bern hits only Bern. The prefix BER hits both cities, with
        // Bern ranked ahead of Berlin. A word found in no document gives an empty list.
        assertEquals(Arrays.asList("q2"), index.query(Arrays.asList("bern")));
        assertEquals(Arrays.asList("q2", "q1"), index.query(Arrays.asList("BER")));
        assertTrue(index.query(Arrays.asList("paris")).isEmpty());
    }

    @Test
    void jsonTextHelpers() throws Exception {
        // Each member goes on its own line with CRLF endings and four spaces of indent per level.
        // The double space inside the string value is left untouched.
        assertEquals("{\r\n    \"a\": \"John  Smith\",\r\n    \"b\": [\r\n        2\r\n    ]\r\n}",
                JsonFormattingStrategy.quickFormat("{\"a\": \"John  Smith\", \"b\": [2]}").trim());
        assertEquals("a\nb\"c", new JsonParser().parseJsonString("a\\nb\\\"c"));
        // An ISO timestamp ending in Z is read as UTC. Text that is not a date yields null instead
        // of throwing.
        assertEquals(new DateTime(2016, 1, 2, 3, 4, 5, DateTimeZone.UTC).getMillis(),
                JsonParser.parseDate("2016-01-02T03:04:05.000Z").getMillis());
        assertNull(JsonParser.parseDate("not a date"));
        // The export escaper backslash-escapes newline, double quote and backslash. The regex
        // escaper escapes each forward slash.
        assertEquals("a\\n\\\"b\\\\", JSONEscapers.STRING_ESCAPER_EXPORT.escape("a\n\"b\\"));
        assertEquals("\\/x\\/", JSONEscapers.STRING_ESCAPER_REGEX.escape("/x/"));
    }

    @Test
    void notificationBarStacksMessagesAndToastShows() {
        Shell shell = Ui.shell();
        shell.setLayout(new GridLayout());
        // Notifications stack: the Link shows the newest message. Each click on the toolbar's
        // first item drops the top entry and shows the one below it, until the text is empty.
        NotificationBar bar = new NotificationBar(shell, SWT.NONE);
        shell.open();
        NotificationEntry first = new NotificationEntry();
        first.message = "first";
        NotificationEntry second = new NotificationEntry();
        second.message = "second";
        second.color = NotificationEntry.NotificationEntryColors.RED;
        bar.notify(first);
        bar.notify(second);
        Link link = Ui.find(bar, Link.class, l -> true);
        assertEquals("second", link.getText());
        org.eclipse.swt.widgets.ToolBar close = Ui.find(bar, org.eclipse.swt.widgets.ToolBar.class, t -> true);
        // Firing Selection by hand runs the close item's listeners just as a click would.
        close.getItem(0).notifyListeners(SWT.Selection, new Event());
        assertEquals("first", link.getText());
        close.getItem(0).notifyListeners(SWT.Selection, new Event());
        assertEquals("", link.getText());

        // The toast appears as a child shell of the given shell. The check therefore polls the
        // child shells, for up to 2000 ms, for a Link carrying the message.
        NotificationToaster.notify("Done", "Export finished", shell, 0);
        assertTrue(Ui.waitFor(() -> Arrays.stream(shell.getShells())
                .anyMatch(s -> !Ui.findAll(s, Link.class, l -> "Export finished".equals(l.getText())).isEmpty()), 2000));
        shell.dispose();
    }

    @Test
    void smallDialogsAndValidation() {
        Shell parent = Ui.shell();
        PasswordInputDialog password = new PasswordInputDialog(parent, "Password", "Enter it", "", null);
        Ui.whenShellOpens("Password", s -> {
            // The password field is found by its SWT.PASSWORD style bit rather than by its
            // position.
            Ui.find(s, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText("s3cret");
            Ui.click(Ui.button(s, "OK"));
        });
        assertEquals(Window.OK, password.open());
        assertEquals("s3cret", new String(password.getPassword()));
        // Wiping overwrites the characters in place with spaces. A six-character password
        // therefore reads back as six spaces rather than as empty text.
        password.wipePassword();
        assertEquals("      ", new String(password.getPassword()));

        VersionChooserDialog versions = new VersionChooserDialog(parent, "Version");
        Ui.whenShellOpens("Version", s -> {
            Ui.find(s, Combo.class, c -> true).select(3);
            Ui.click(Ui.button(s, "Add"));
        });
        assertEquals(Window.OK, versions.open());
        assertEquals("3.2.0", versions.getVersion());

        Text text = new Text(parent, SWT.BORDER);
        // The verifier rejects the whole inserted text when any character is not a digit, so
        // setting 12a leaves the field empty.
        text.addVerifyListener(new NumberVerifier());
        text.setText("12a");
        assertEquals("", text.getText());
        text.setText("120");
        // 120 lies above the 0 to 100 range, so the field is rewritten to the bound, 100. An empty
        // field falls back to the default 5, which is also written back.
        assertEquals(120, Validator.checkIntegerInput(text, 5, 0, 100));
        assertEquals("100", text.getText());
        text.setText("");
        assertEquals(5, Validator.checkIntegerInput(text, 5));
        assertEquals("5", text.getText());
        parent.dispose();
    }

    @Test
    void datesAreFormattedPerTimeZone() {
        // The instant is noon UTC. Berlin is then on summer time, two hours ahead, so the offset
        // formatter prints 14:00 with +0200 and the converted hour is 14.
        long millis = new DateTime(2020, 6, 1, 12, 0, DateTimeZone.UTC).getMillis();
        assertEquals("2020-06-01T12:00:00.000Z", Formatters.getIsoUTCFormatter().print(millis));
        assertEquals("2020-06-01T14:00:00.000+0200",
                Formatters.getIsoWithOffsetFormatter().withZone(Formatters.getDateTimeZone("Europe/Berlin")).print(millis));
        // The local zone constant maps to the JVM's default zone.
        assertEquals(DateTimeZone.getDefault(), Formatters.getDateTimeZone(Formatters.TIME_ZONE_LOCAL));
        assertEquals(14, Formatters.convertToTimeZone(millis, "Europe/Berlin").getHourOfDay());
    }

    @Test
    void stringHelpersRules() {
        // pluralise adds s for every count except 1, including 0. parseNumber reads whole numbers
        // inside and beyond int range (5000000000 exceeds 2147483647) as well as decimals, and
        // gives null for words.
        assertEquals(" document", StringHelpers.pluralise(" document", 1));
        assertEquals(" documents", StringHelpers.pluralise(" document", 0));
        assertEquals(5, StringHelpers.parseNumber("5"));
        assertEquals(5000000000L, StringHelpers.parseNumber("5000000000"));
        assertEquals(2.5, StringHelpers.parseNumber("2.5"));
        assertNull(StringHelpers.parseNumber("five"));
        // A null duration prints as empty text; 250 ms prints in milliseconds.
        assertEquals("", StringHelpers.durationToString(null));
        assertEquals("250ms", StringHelpers.durationToString(Duration.ofMillis(250)));
        // 1234 shortens to 1.2k. 1536 bytes is 1536 / 1024 = 1.5 KB, printed with two decimals.
        assertEquals("1.2k", StringHelpers.doubleToLossyHumanReadable(1234));
        assertEquals("1.50 KB", StringHelpers.toHumanReadableByteCount(1536));
        // The result stays within 13 characters. The prefix uses 4, leaving the last 9 characters,
        // path/file. cutOff keeps 3 characters and appends dots.
        assertEquals("... path/file", StringHelpers.leftShorten("/a/long/path/file", 13, "... "));
        assertEquals("abc...", StringHelpers.cutOff("abcdef", 3));
        // null sorts before any string.
        assertTrue(StringHelpers.compare(null, "a") < 0);
        // With width 8, one two takes 7 characters and adding three would pass 8, so three starts
        // a new line.
        assertEquals("one two\nthree", StringHelpers.formatIntoParagraphs("one two three", 8));
        // Decoding drops the leading byte-order mark, and CRLF is then turned into LF.
        assertEquals("x\ny", StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(StringHelpers.decodeBytes("\uFEFFx\r\ny".getBytes())));
    }

    @Test
    void twoKeyMapRemovesOneEntryOrAllUnderAKey() {
        // Values sit under a pair of keys. Removing with both keys deletes one entry, removing
        // with the first key alone deletes every entry under it, and other first keys are
        // untouched.
        TwoKeyHashMap<String, String, Integer> map = new TwoKeyHashMap<>();
        map.put("db", "a", 1);
        map.put("db", "b", 2);
        map.put("other", "a", 3);
        map.remove("db", "a");
        assertNull(map.get("db", "a"));
        assertEquals(2, map.get("db", "b"));
        map.remove("db");
        assertNull(map.get("db", "b"));
        assertEquals(3, map.get("other", "a"));
    }
}
