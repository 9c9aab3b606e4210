/*
 * Runs a query end to end through a collection viewer laid out in the test, with a Mockito answer
 * for the controller's query call that delivers results on the UI thread. Afterwards it checks
 * that the query text lands in the history and survives a reload from disk. It also checks that
 * the history search window finds the query. Finally a bookmark made from it is saved, renamed in
 * the bookmark manager's table and deleted there, with each step read back from storage.
 */
package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import t3.utils.App;
import t3.utils.QueryResult;
import t3.utils.Ui;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.Host;
import t3.utils.export.ExportFormat;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridLayoutFactory;

/** Queries run through the viewer land in the history and bookmarks are kept. */
class CollectionViewerTest {

    /** Plays the host: lays the viewer out the way LiveCollectionView does in its constructor. */
    static class HostedViewer extends CollectionViewer {
        /**
         * Each create call adds a row to the one-column grid, so call order is on-screen order.
         * docsView is built after the toolbars and set to tree view with JSON export. database and
         * collection are set last; the history stores the collection, here items.
         */
        HostedViewer(Composite parent, Host host, Connection connection) {
            super(parent, SWT.NONE, host.app, connection);
            setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).create());
            createDatabaseInfoBar();
            createSearchBox(this, false, false);
            createHistoryToolbar(this);
            createNavigationBar(this);
            createToolBar();
            docsView = new DocsView(this, this, valueConverter, host.app.getCellEditorProvider(), host.app.createColComparator());
            docsView.init(true, AppProperties.CollectionView.TREE_VIEW, false, ExportFormat.JSON_MONGO_SHELL);
            createBottomStatusBar();
            database = "shop";
            collection = "items";
        }

        /**
         * Exposes the protected isBusy flag so the test can wait for the query to finish.
         */
        boolean busy() {
            return isBusy;
        }
    }

    @Test
    void queryLandsInHistorySurvivesReloadIsFoundAndBookmarksAreManaged() throws Exception {
        // a tool other than DM: history and bookmarks must still be loaded before use
        App.setCurrentTool(App.T3Tools.SE);
        // Deleting both files before reloading starts the history and bookmarks empty, so index 0
        // and size 1 below refer to this query.
        Files.deleteIfExists(App.getPathToolSettingsRoamed(App.T3Tools.SE, "query-history.settings"));
        Files.deleteIfExists(App.getPathToolSettingsRoamed(App.T3Tools.SE, "bookmarks.settings"));
        PreviousQuery.reloadHistory();
        PreviousQuery.reloadBookmarks();

        Host host = new Host();
        // The answer takes the callback from argument index 3, builds a one-document result tagged
        // with task id 3, and returns 3 at once. showResult and operationDone are posted with
        // asyncExec, so they run on the UI thread after startQuery has returned.
        doAnswer(call -> {
            DocsViewControllerCallback callback = call.getArgument(3);
            QueryResult result = new QueryResult("{}", null, null);
            result.addDocument(Host.doc("_id", "x", "city", "Oslo"));
            result.setTaskId(3);
            Ui.display().asyncExec(() -> {
                callback.showResult(result, true);
                callback.operationDone();
            });
            return 3;
        }).when(host.controller).startNewQuery(any(), any(), any(), any(), any(), any(), any(), anyInt(), anyInt(), anyInt(), anyInt());

        Shell shell = Ui.shell();
        shell.setLayout(new FillLayout());
        HostedViewer viewer = new HostedViewer(shell, host, new Connection(new ConnectionInfo(), "client", null));
        shell.open();
        // The first editable Text in the viewer is the query box.
        Ui.find(viewer, Text.class, t -> t.getEditable()).setText("{ city: \"Oslo\" }");
        viewer.startQuery(10, 0);
        assertTrue(Ui.waitFor(() -> !viewer.busy(), 5000));
        viewer.showResult(null, true);

        // The query is first in the in-memory history, and a reload reads back one entry with its
        // query text and collection.
        assertEquals("{ city: \"Oslo\" }", PreviousQuery.getHistory().get(0).query);
        List<PreviousQuery> reloaded = PreviousQuery.reloadHistory();
        assertEquals(1, reloaded.size());
        assertEquals("{ city: \"Oslo\" }", reloaded.get(0).query);
        assertEquals("items", reloaded.get(0).collection);

        // the history search finds it by a word of the query
        viewer.showHistorySearchWindow("oslo");
        // Lower-case oslo must match the stored Oslo. The results table opens in a child shell, so
        // the check polls child shells for a table with exactly one matching row.
        assertTrue(Ui.waitFor(() -> Arrays.stream(shell.getShells()).anyMatch(s -> !Ui.findAll(s, Table.class,
                t -> t.getItemCount() == 1 && t.getItem(0).getText().contains("Oslo")).isEmpty()), 5000));
        Arrays.stream(shell.getShells()).forEach(Shell::dispose);

        // a bookmark is kept, renamed and removed in the manager
        PreviousQuery bookmark = reloaded.get(0);
        bookmark.name = "by city";
        bookmark.bookmark();
        PreviousQuery.commitBookmarks();
        assertEquals("by city", PreviousQuery.reloadBookmarks().get(0).name);

        // With blocking off, the manager opens and returns, so the test can work its table
        // directly.
        BookmarkedQueryManager manager = new BookmarkedQueryManager(shell);
        manager.setBlockOnOpen(false);
        manager.open();
        Table table = Ui.find(manager.getShell(), Table.class, t -> true);
        assertEquals("by city", table.getItem(0).getText(0));
        // JFace keeps the column viewer under this data key, which leads to the TableViewer.
        // editElement opens the name editor on the first row, and DefaultSelection applies the
        // value, which the reload shows is saved at once.
        TableViewer tableViewer = (TableViewer) ((ViewerColumn) table.getColumn(0).getData("org.eclipse.jface.columnViewer")).getViewer();
        tableViewer.editElement(table.getItem(0).getData(), 0);
        Text editor = Ui.find(table, Text.class, t -> true);
        editor.setText("Oslo only");
        editor.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals("Oslo only", PreviousQuery.reloadBookmarks().get(0).name);

        manager.close();
        // A fresh manager is opened on the saved state. Delete on the selected row removes it from
        // both the table and the stored bookmarks.
        manager = new BookmarkedQueryManager(shell);
        manager.setBlockOnOpen(false);
        manager.open();
        table = Ui.find(manager.getShell(), Table.class, t -> true);
        table.setSelection(0);
        Event delete = new Event();
        delete.keyCode = SWT.DEL;
        table.notifyListeners(SWT.KeyDown, delete);
        assertEquals(0, table.getItemCount());
        assertTrue(PreviousQuery.reloadBookmarks().isEmpty());
        manager.close();
        shell.dispose();
        // The current tool is process-wide, so it is set back to DM for the other tests.
        App.setCurrentTool(App.T3Tools.DM);
    }
}
