/*
 * Drives LiveCollectionView, StaticDocumentsView and StaticArrayView in a real SWT shell against
 * the Host doubles, with the mocked DocsViewController answering the database calls. Before each
 * test the controller is set to answer a new query with two documents and the next-page request
 * with a third, and the view opens a tree of "shop.items" at page size two and waits for the first
 * page. The stubs post their callbacks through asyncExec, as a background task would, so tests
 * pump events with Ui.waitFor or Ui.flush before asserting. Dialogs are answered by handlers
 * registered with Ui.whenShellOpens before the call that opens them.
 */
package t3.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.utils.App;
import t3.utils.QueryResult;
import t3.utils.Ui;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.properties.AppProperties;

/** Documents in the three views, paging, and editing them through the views. */
class DocsViewsTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets fresh
     * doubles.
     */
    private final Host host = new Host();
    /**
     * The verify calls below expect this connection to be the one the view passes to the
     * controller.
     */
    private final Connection connection = new Connection(new ConnectionInfo(), "client", null);
    /**
     * A no-op cursor attached to the first page; after the exhausted second page hasLiveCursor is
     * expected to be false.
     */
    private final Closeable cursor = () -> { };
    private Shell shell;
    private LiveCollectionView view;

    @BeforeEach
    void openTheView() throws Exception {
        App.setCurrentTool(App.T3Tools.DM);
        // Page size two is why the static table below shows two of its three documents.
        AppProperties.INSTANCE.setInitNumDocsInDocsView(2);
        // Stubbed before the view exists, since showQueryResult calls startNewQuery straight away.
        answerPages(Arrays.asList(Host.doc("_id", "d0", "name", "ann", "qty", 1), Host.doc("_id", "d1", "name", "bob", "qty", 2)),
                Arrays.asList(Host.doc("_id", "d2", "name", "cy", "qty", 3)));
        shell = Ui.shell();
        shell.setLayout(new FillLayout());
        view = new LiveCollectionView(shell, host.app, AppProperties.CollectionView.TREE_VIEW);
        shell.open();
        view.showQueryResult(connection, "shop", "items", new ArrayList<>());
        // Waits up to five seconds for the queued callback to fill the tree.
        assertTrue(Ui.waitFor(() -> tree().getItemCount() == 2, 5000));
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    private Tree tree() {
        return view.docsView.getDocsTreeView().getTree();
    }

    /**
     * start sets both the first document index and the page start; last marks the cursor
     * exhausted; taskId matches the number the stubbed call returns.
     */
    private static QueryResult page(int start, boolean last, List<Document> docs, int taskId) {
        QueryResult result = new QueryResult("{}", null, null);
        docs.forEach(result::addDocument);
        result.setFirstDocIndex(start);
        result.setPageStartIndex(start);
        result.setCursorExhausted(last);
        result.setTaskId(taskId);
        return result;
    }

    /** The controller double answers a new query with the first page and the next page read with the second. */
    private void answerPages(List<Document> first, List<Document> second) throws Exception {
        doAnswer(call -> {
            // In startNewQuery the callback is argument 3; in retrieveNextPage it is argument 7.
            DocsViewControllerCallback callback = call.getArgument(3);
            QueryResult result = page(0, false, first, 1);
            result.setCursor(cursor);
            // Queued rather than run now, so the callback arrives after startNewQuery has returned
            // task id 1.
            Ui.display().asyncExec(() -> {
                callback.showResult(result, true);
                callback.operationDone();
            });
            return 1;
        }).when(host.controller).startNewQuery(any(), any(), any(), any(), anyList(), anyInt(), anyInt());
        doAnswer(call -> {
            DocsViewControllerCallback callback = call.getArgument(7);
            // The second page starts at index 2, right after the two first-page documents, and is
            // marked exhausted.
            QueryResult result = page(2, true, second, 2);
            Ui.display().asyncExec(() -> {
                callback.showResult(result, true);
                callback.operationDone();
            });
            return 2;
        }).when(host.controller).retrieveNextPage(any(), any(), any(), any(), anyInt(), anyInt(), anyInt(), any());
    }

    @Test
    void documentsShowInEachViewAndTheNextPageIsRead() {
        assertTrue(view.activateTableView());
        assertEquals(2, view.docsView.getDocsTableView().getTable().getItemCount());
        assertTrue(view.activateJsonView());
        // The JSON widget is found by its content, not by its place in the widget tree.
        String json = Ui.find(view, StyledText.class, t -> t.getText().contains("\"name\"")).getText();
        assertTrue(json.contains("\"name\": \"ann\"") && json.contains("\"name\": \"bob\""), json);
        assertTrue(view.activateTreeView());

        // The next-page button is found by its tooltip across every toolbar in the view.
        ToolItem next = Ui.findAll(view, ToolBar.class, t -> true).stream().flatMap(t -> Arrays.stream(t.getItems()))
                .filter(i -> "Show next page of results".equals(i.getToolTipText())).findFirst().get();
        // A Selection event on the tool item is what ends in the stubbed retrieveNextPage.
        next.notifyListeners(SWT.Selection, new Event());
        // The tree is replaced by the second page, so it holds one document, not three.
        assertTrue(Ui.waitFor(() -> tree().getItemCount() == 1, 5000));
        Document shown = (Document) tree().getItem(0).getData();
        assertEquals("cy", shown.getFieldValue("name"));
        assertFalse(view.hasLiveCursor());
    }

    @Test
    void staticDocumentsAndArraysAreShownToo() {
        StaticDocumentsView documents = new StaticDocumentsView(shell, host.app, AppProperties.CollectionView.TABLE_VIEW, false);
        // Three documents go in, but only two show, the page size set in openTheView.
        documents.showDocuments(Arrays.asList(Host.doc("_id", "s1"), Host.doc("_id", "s2"), Host.doc("_id", "s3")));
        Ui.flush();
        assertEquals(2, documents.docsView.getDocsTableView().getTable().getItemCount());

        Document withArray = Host.doc("_id", "a");
        t3.utils.document.ArrayField tags = new t3.utils.document.ArrayField("tags");
        withArray.addField(tags);
        // Elements carry empty names and the array as their parent.
        tags.addElement(new Field(tags, "", FieldType.STRING, "x"));
        tags.addElement(new Field(tags, "", FieldType.STRING, "y"));
        StaticArrayView array = new StaticArrayView(shell, host.app, AppProperties.CollectionView.TREE_VIEW, host.converter);
        array.showArray(tags);
        Ui.flush();
        // one wrapper document listing the elements
        Tree arrayTree = array.docsView.getDocsTreeView().getTree();
        // One wrapper document, whose two children appear once expanded.
        assertEquals(1, arrayTree.getItemCount());
        array.docsView.getDocsTreeView().getTreeViewer().expandAll();
        assertEquals(2, arrayTree.getItem(0).getItemCount());
    }

    @Test
    void newlyAddedDocumentKeepsJsonOffsetsRight() {
        Document added = Host.doc("_id", "new", "name", "dee");
        // The document flagged as new comes first, so the offsets of the one after it depend on
        // how the flagged one is laid out.
        added.isNew = true;
        DocsContainer docs = new DocsContainer("items");
        docs.addDocument(added);
        docs.addDocument(Host.doc("_id", "old", "name", "eve"));
        view.activateJsonView();
        DocsJsonView jsonView = view.docsView.getDocsJsonView();
        // Replaces the query result with these two documents in the JSON view.
        jsonView.showDocuments(docs, false);
        StyledText text = jsonView.getJsonEditor().getViewer().getTextWidget();
        int eve = text.getText().indexOf("eve");
        // Caret at the start of "eve"; getSelectedDocument must map that offset to the second
        // document.
        text.setSelection(eve);
        assertEquals("eve", jsonView.getSelectedDocument().getFieldValue("name"));
        text.setSelection(text.getText().indexOf("dee"));
        assertEquals("dee", jsonView.getSelectedDocument().getFieldValue("name"));
    }

    @Test
    void valuesAndNamesAreEditedDocumentsAddedAndRemovedUpdatesAndCopiesGoOut() throws Exception {
        // The first tree item is the "ann" document, d0.
        Document ann = (Document) tree().getItem(0).getData();
        Field qty = ann.getField("qty");

        // in place, as the cell editor hands it on
        doAnswer(call -> {
            // Argument 4 is the field and 6 the new value; the stub applies the value itself
            // before reporting it back.
            Field field = call.getArgument(4);
            field.setValue(call.getArgument(6));
            DocsViewControllerCallback callback = call.getArgument(3);
            Ui.display().asyncExec(() -> {
                callback.fieldValueUpdated(field);
                callback.operationDone();
            });
            return true;
        }).when(host.controller).updateFieldValue(any(), any(), any(), any(), any(), any(), any());
        view.updateFieldValue(qty, FieldType.NUMBER_INT, 5);
        Ui.flush();
        assertEquals(5, qty.getValue());

        // through the edit dialog
        doAnswer(call -> true).when(host.controller).editValue(any(), any(), any(), any(), any(), any(), any(), any());
        view.docsView.setSelection(ann.getField("name"));
        Ui.whenShellOpens("Edit Value", s -> {
            // The editable text holding "ann" is the value field.
            Ui.findAll(s, Text.class, t -> t.getEditable() && "ann".equals(t.getText())).get(0).setText("anna");
            Ui.click(Ui.button(s, "Set Value"));
        });
        view.editValue();
        // The typed value must reach the controller as argument 6.
        verify(host.controller).editValue(eq(connection), eq("shop"), eq("items"), any(), eq(ann.getField("name")), any(), eq("anna"), any());
        view.operationDone();

        // a failed rename puts the old name back and ends the operation
        doAnswer(call -> true).when(host.controller).renameField(any(), any(), any(), any(), any(), anyString(), any(), any());
        view.docsView.setSelection(ann.getField("name"));
        Ui.whenShellOpens("Rename Field", s -> {
            Ui.findAll(s, Text.class, t -> "name".equals(t.getText())).get(0).setText("fullName");
            Ui.click(Ui.button(s, "Rename"));
        });
        view.renameKey();
        verify(host.controller).renameField(eq(connection), eq("shop"), eq("items"), any(), eq(ann.getField("name")), any(), eq("fullName"), any());
        // Registered before the failure call that opens the error dialog.
        Ui.whenShellOpens("Rename error", s -> Ui.click(Ui.button(s, "OK")));
        view.fieldNameUpdateFailed(ann.getField("name"), "name", "refused");
        assertFalse(view.isBusy);

        // a document added through the add dialog, then removed
        doAnswer(call -> {
            ((BiConsumer<String, Document>) call.getArgument(4)).accept(null, Host.doc("_id", "d9", "name", "zed"));
            return true;
        }).when(host.controller).addDocument(any(), any(), any(), any(), any());
        Ui.whenShellOpens("Add Document", s -> Ui.click(Ui.button(s, "Add Document")));
        view.addDocument();
        // The added document makes three items.
        assertTrue(Ui.waitFor(() -> tree().getItemCount() == 3, 5000));
        doAnswer(call -> {
            ((Consumer<String>) call.getArgument(4)).accept(null);
            return true;
        }).when(host.controller).deleteDocument(any(), any(), any(), any(), any());
        // The third item is the added document.
        view.docsView.setSelection((Document) tree().getItem(2).getData());
        // The delete dialog is matched by title prefix and its button by any text containing
        // "Delete".
        Ui.whenShellOpens(s -> s.getText().startsWith("Delete"), s -> Ui.click(Ui.find(s, Button.class, b -> b.getText().contains("Delete"))));
        view.deleteDocument();
        verify(host.controller).deleteDocument(eq(connection), eq("shop"), eq("items"), any(), any());
        assertTrue(Ui.waitFor(() -> tree().getItemCount() == 2, 5000));

        // update by query: multi and upsert reach the controller in their places
        Ui.whenShellOpens("Update Documents", s -> Ui.click(Ui.button(s, "Update")));
        view.docsView.setSelection(ann);
        view.showUpdateDialog(false);
        // With the dialog's defaults accepted, true and false are expected in the multi and upsert
        // positions.
        verify(host.controller).updateAll(eq(connection), eq("shop"), eq("items"), anyString(), anyString(), eq(true), eq(false), any(), any(Function.class), any(Function.class));

        // copy
        doAnswer(call -> "\"bob\"").when(host.controller).copySelectedFieldToClipboard(any(), any(), any());
        // Called before the copy so no earlier operation is still pending.
        view.operationDone();
        view.docsView.setSelection(((Document) tree().getItem(1).getData()).getField("name"));
        view.copySelectionToClipboard(CopyFormat.VALUE);
        // The SWT Clipboard holds a native resource, hence the dispose once the text is read back.
        Clipboard clipboard = new Clipboard(Ui.display());
        assertEquals("\"bob\"", clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();
    }
}
