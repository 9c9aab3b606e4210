/*
 * Each test builds its own shell through the Ui helper, drives a JsonEditor or JSON dialog the way
 * a user would, and disposes that shell at the end. Text goes in through the editor's document,
 * synthetic key events, the double-click selector, the search bar or the dialog's buttons, and
 * comes back out through the StyledText widget and the document. Colouring, indentation, bracket
 * selection, formatting and case-aware replace-all are checked. A partitioner fed by a scanner
 * built in the test checks that a nested brace block stays one partition after an edit inside it.
 */
package t3.utils.editors.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.Ui;
import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonParseException;

/** The JSON editor widget and the JSON document dialog. */
class JsonEditorTest {

    /**
     * Looks up the style at the first occurrence of the token and returns null when that offset
     * has no style range, so an uncoloured token fails the colour assertion instead of throwing.
     */
    private static Color colourAt(StyledText text, String all, String token) {
        StyleRange range = text.getStyleRangeAtOffset(all.indexOf(token));
        return range == null ? null : range.foreground;
    }

    /**
     * Expected colours come from the display's system colours, so they compare equal to the
     * foregrounds set on the widget.
     */
    private static Color system(int id) {
        return Ui.display().getSystemColor(id);
    }

    @Test
    void typedDocumentIsColouredIndentedSelectedAndFormatted() {
        Shell shell = Ui.shell();
        shell.setLayout(new FillLayout());
        JsonEditor editor = new JsonEditor(shell, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
        shell.open();
        String json = "{\"name\": \"x\", ok: true, id: ObjectId(\"5\"), n: 12}";
        editor.getDocument().set(json);
        // Style ranges are read only after Ui.flush has run.
        Ui.flush();
        StyledText text = editor.getViewer().getTextWidget();
        // One colour per kind of token: a quoted key is dark yellow, a bare key dark blue, a
        // boolean dark magenta, a call such as ObjectId dark cyan and a number dark red.
        assertEquals(system(SWT.COLOR_DARK_YELLOW), colourAt(text, json, "\"name\""));
        assertEquals(system(SWT.COLOR_DARK_BLUE), colourAt(text, json, "ok"));
        assertEquals(system(SWT.COLOR_DARK_MAGENTA), colourAt(text, json, "true"));
        assertEquals(system(SWT.COLOR_DARK_CYAN), colourAt(text, json, "ObjectId"));
        assertEquals(system(SWT.COLOR_DARK_RED), colourAt(text, json, "12"));

        // Enter after the opening brace indents by one unit; a closing brace on an empty line outdents
        editor.getDocument().set("{");
        // The caret sits after the brace, so Enter yields a newline plus four spaces; the '}' then
        // replaces that whitespace-only indent, leaving "{\n}".
        text.setCaretOffset(1);
        Event enter = new Event();
        enter.character = SWT.CR;
        text.notifyListeners(SWT.KeyDown, enter);
        assertEquals("{\n    ", editor.getDocument().get());
        Event close = new Event();
        close.character = '}';
        text.notifyListeners(SWT.KeyDown, close);
        assertEquals("{\n}", editor.getDocument().get());

        // double-click beside a bracket selects what it encloses, elsewhere the word
        editor.getDocument().set("{a: [1, 2], word: 3}");
        // Offset 4 is just before '[', so the selector selects the content between the brackets,
        // "1, 2" at (5, 4); offset 14 is inside "word", which is selected whole as (12, 4).
        editor.getViewer().setSelectedRange(4, 0);
        new JsonDoubleClickSelector().doubleClicked(editor.getViewer());
        assertEquals(new Point(5, 4), editor.getViewer().getSelectedRange());
        editor.getViewer().setSelectedRange(14, 0);
        new JsonDoubleClickSelector().doubleClicked(editor.getViewer());
        assertEquals(new Point(12, 4), editor.getViewer().getSelectedRange());

        editor.getDocument().set("{\"a\": {\"b\": [1, 2], \"c\": {\"d\": 1}}}");
        // Formatting uses CRLF line breaks and four spaces per nesting level, and puts each array
        // element on its own line, as the two expected fragments show.
        editor.format();
        String formatted = editor.getDocument().get();
        assertTrue(formatted.contains("\r\n    \"a\": {\r\n        \"b\": [\r\n            1,"), formatted);
        assertTrue(formatted.contains("\r\n            \"d\": 1\r\n        }\r\n    }\r\n}"), formatted);
        shell.dispose();
    }

    @Test
    void replaceAllHonoursMatchCase() {
        Shell shell = Ui.shell();
        shell.setLayout(new FillLayout());
        JsonEditor editor = new JsonEditor(shell, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH);
        shell.open();
        editor.getDocument().set("{a: 1, A: 2}");
        // The search fields and buttons are reached directly on the editor. Without match case,
        // both 'a' and 'A' are replaced.
        editor.txtSearch.setText("a");
        editor.txtReplace.setText("b");
        Ui.click(editor.btnReplaceAll);
        assertEquals("{b: 1, b: 2}", editor.getDocument().get());

        editor.getDocument().set("{a: 1, A: 2}");
        // Clicking the match-case button turns case matching on, so only the lowercase key is
        // replaced.
        Ui.click(editor.btnMatchCase);
        Ui.click(editor.btnReplaceAll);
        assertEquals("{b: 1, A: 2}", editor.getDocument().get());
        shell.dispose();
    }

    /**
     * The shell-output scanner's command rule starts with a blanked marker that the editor can't
     * be built with here, so the nested rule runs in a scanner of the same shape, made by the test.
     */
    static class NestedBlockScanner extends RuleBasedPartitionScanner implements INestedRulesSupport {
        NestedBlockScanner() {
            // RuleBasedPartitionScanner tries predicate rules in array order, so an opening brace
            // is offered to the nested block rule before the comment rule sees anything.
            setPredicateRules(new IPredicateRule[] {
                    new NestedMultiLineRule("{", "}", new Token(MegaShellPartitionScanner.JSON), (char) 0, true),
                    new EndOfLineRule("//", new Token(MegaShellPartitionScanner.SINGLELINE_COMMENT)) });
        }

        /**
         * Gives rules the text scanned so far in the current partition, from the partition start
         * up to the scanner's offset, using the scanner's protected fields. A bad range yields an
         * empty string.
         */
        @Override
        public String getScannedPartitionString() {
            try {
                return fDocument.get(fPartitionOffset, fOffset - fPartitionOffset);
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Test
    void nestedBlockIsOnePartitionAlsoAfterAnEditInside() throws Exception {
        // The output has a command line, a block nested three deep and a trailing comment line.
        // The block must end only at the last '}', not at an inner one.
        String output = "db.items.find()\n{\n  \"a\": { \"b\": { \"c\": 1 } },\n  \"d\": 2\n}\n// done\n";
        IDocument doc = new Document(output);
        FastPartitioner partitioner = new FastPartitioner(new NestedBlockScanner(), MegaShellPartitionScanner.PARTITION_TYPES);
        partitioner.connect(doc);
        doc.setDocumentPartitioner(partitioner);
        ITypedRegion block = doc.getPartition(output.indexOf('{'));
        assertEquals(MegaShellPartitionScanner.JSON, block.getType());
        assertEquals(output.lastIndexOf('}') + 1, block.getOffset() + block.getLength());
        assertEquals(MegaShellPartitionScanner.SINGLELINE_COMMENT, doc.getPartition(output.indexOf("// done")).getType());

        // an edit inside the block re-scans from the block's start and keeps it whole
        doc.replace(output.indexOf("2\n}"), 1, "{ \"e\": 3 }");
        String changed = doc.get();
        ITypedRegion again = doc.getPartition(changed.indexOf("\"e\""));
        assertEquals(MegaShellPartitionScanner.JSON, again.getType());
        assertEquals(changed.indexOf('{'), again.getOffset());
        assertEquals(changed.lastIndexOf('}') + 1, again.getOffset() + again.getLength());
    }

    @Test
    void documentDialogValidatesThroughTheCallback() {
        Shell parent = Ui.shell();
        JsonDocEditorDialog dialog = new JsonDocEditorDialog(parent, json -> {
            if (!json.trim().startsWith("{")) {
                throw new JsonParseException("Expected '{'", 2, 1, 3);
            }
            return true;
        }, 0);
        dialog.setTitle("Edit Document");
        AtomicReference<String> message = new AtomicReference<>();
        AtomicReference<Point> selection = new AtomicReference<>();
        // The dialog's open blocks, so every interaction runs inside this callback. The handler
        // for the validation message box is registered before Validate is clicked, because that
        // box blocks too. The final OK click with valid content is what makes open return
        // Window.OK.
        Ui.whenShellOpens("Edit Document", s -> {
            dialog.setContent("x y");
            Ui.whenShellOpens("JSON Validation", m -> {
                message.set(Ui.findAll(m, Label.class, l -> l.getText().contains("Expected")).get(0).getText());
                Ui.click(Ui.button(m, "OK"));
            });
            Ui.click(Ui.button(s, "Validate"));
            selection.set(Ui.find(s, StyledText.class, t -> true).getSelection());
            dialog.setContent("{\"a\": 1}");
            Ui.click(Ui.button(s, "OK"));
        });
        assertEquals(Window.OK, dialog.open());
        assertNotNull(message.get());
        assertEquals("Expected '{' at line 1, col 3", message.get());
        assertEquals(new Point(2, 2), selection.get());
        assertEquals("{\"a\": 1}", dialog.getContent());
        parent.dispose();
    }

    @Test
    void demoStartsAndShowsItsWindow() {
        AtomicReference<String> shown = new AtomicReference<>();
        // The demo's window is recognised by a StyledText whose text starts with "function()". The
        // handler records that text and disposes the shell.
        Ui.whenShellOpens(s -> !Ui.findAll(s, StyledText.class, t -> t.getText().startsWith("function()")).isEmpty(), s -> {
            shown.set(Ui.find(s, StyledText.class, t -> true).getText());
            s.dispose();
        });
        JsonEditor.main(new String[0]);
        assertEquals("function() () ()", shown.get());
    }
}
