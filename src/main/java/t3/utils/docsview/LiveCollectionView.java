/*
 * Shows a paged, live query result for one collection, with navigation, document-editing toolbar
 * buttons and optional document export. showQueryResult stores the connection, database,
 * collection and shell method chain, and startQuery then asks the DocsViewController for the first
 * page. retrievePage serves later pages from the PageCache when it can, and otherwise reads more
 * from the backend cursor or restarts the query at the wanted offset. Running reads are tracked
 * through currentTaskId and the busy flag, which both startQuery and retrievePage check before
 * starting, and cancelTask stops them through the controller. exportDocuments runs the export
 * wizard and starts a background export of either the current result or the selected documents.
 */
package t3.utils.docsview;

import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.workbench.shellobjects.ShellMethodCall;

public class LiveCollectionView extends DocsViewContainer implements IExportable {

    /**
     * Shell call chain that defines the query; it is reused for every restart, for export, and to
     * read skip and limit.
     */
    protected List<ShellMethodCall> methodCallChain = null;
    protected CollectionViewerApp controller;
    /**
     * Formatted query text of the last shown result, returned by getCurrentQuery; it starts as an
     * empty JSON object.
     */
    protected String queryJson = "{}";
    /**
     * Control that receives focus once, after the next result is shown, and is then cleared.
     */
    protected Control resetFocusControl = null;
    /**
     * When true, the popup menu gets an Export Documents entry; the flag is read each time the
     * menu is filled.
     */
    protected boolean activateExport = false;
    /**
     * Source label for the export wizard and the operation status; exportDocuments substitutes a
     * default when it is empty.
     */
    private String exportText = "";
    protected ConnectionManager connectionManager;

    /**
     * Jump-to-last-page button, kept in a field so its enabled state can follow paging and end of
     * results.
     */
    private ToolItem tbitLastPage;

    public void setActivateExport(
        boolean activateExport) {
        this.activateExport = activateExport;
    }

    public void setExportText(
        String text) {
        this.exportText = text;
    }

    public LiveCollectionView(
        Composite parent,
        CollectionViewerApp controller,
        AppProperties.CollectionView initView) {
        // The controller supplies the value converter to the base container, and the background,
        // docs-view and connection controllers are copied out before any child widget is created.
        super(parent, SWT.NONE, controller.createDBValueConverter());

        this.controller = controller;
        backgroundOperationController = controller.getBackgroundOperationController();
        docsViewController = controller.getDocsViewController();
        connectionManager = controller.getConnectionManager();

        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1)
                      .equalWidth(false).spacing(0, 0).margins(0, 0)
                      .extendedMargins(0, 0, 0, 0).create());

        // Both bars are created before the docs view, so they take the first rows of the
        // single-column grid and the view below grabs the remaining space.
        createNavigationBar(this);
        createToolBar();

        docsView = new DocsView(this, this, valueConverter, controller.getCellEditorProvider(),
                                controller.createColComparator());
        docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true)
                                   .create());
        // The key sort order and the JSON view format are read from the global application
        // properties when the view is constructed.
        docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(),
                      AppProperties.INSTANCE.getJsonViewFormat());
        docsView.registerFocusListener(focusAdapter);

        setViewSelection(initView);

        addPopupHandler();

        // The status bar is added last, so it takes the bottom grid row.
        createBottomStatusBar();

    }

    @Override
    protected void createNavigationBar(
        Composite owner) {
        super.createNavigationBar(owner);

        // Appended to the inherited navigation toolbar after the base items, so it appears at
        // their right end.
        tbitLastPage = new ToolItem(toolBar, SWT.PUSH);
        tbitLastPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
        tbitLastPage.setToolTipText("Show last page of results");
        tbitLastPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                SelectionEvent e) {
                skipToLastPage();
            }
        });

    }

    /**
     * Splits toolBarSpace into a separator column and a flat toolbar of document actions; every
     * button handler calls gotOverallFocus before running its action.
     */
    protected void createToolBar() {
        // separator
        toolBarSpace.setLayout(Components.zeroMarginGridLayout(2));
        Label lblSep = new Label(toolBarSpace, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.FILL, SWT.CENTER)
                                 .grab(false, false).create());

        ToolBar toolBar = new ToolBar(toolBarSpace, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
                                  .grab(false, false).create());

        // create toolitems
        ToolItem tiAddDoc = new ToolItem(toolBar, SWT.PUSH);
        tiAddDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
        // The shortcut shown in the tooltip depends on the platform: the Command symbol on macOS
        // and Ctrl elsewhere.
        tiAddDoc.setToolTipText("Add Document (" + (OperatingSystem.isMac() ? "\u2318D" : "Ctrl+D") + ")");
        tiAddDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                SelectionEvent e) {
                gotOverallFocus();
                addDocument();
            }
        });

        ToolItem tiEditDoc = new ToolItem(toolBar, SWT.PUSH);
        tiEditDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
        tiEditDoc.setToolTipText("Edit Document (" + (OperatingSystem.isMac() ? "\u2318J" : "Ctrl+J") + ")");
        tiEditDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                SelectionEvent e) {
                gotOverallFocus();
                DocsView.MenuItemStates states = determineMenuOptions();
                // Editing needs the menu state that allows JSON editing of one document; without
                // it the user is asked to select a document and no editor opens.
                if (!states.mnCollectionEditJSON) {
                    MessageDialog.openInformation(getShell(), "Edit", "Please select the specific document to edit.");
                    return;
                }
                editDocumentJson();
            }
        });

        ToolItem tiUpdate = new ToolItem(toolBar, SWT.PUSH);
        tiUpdate.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));
        tiUpdate.setToolTipText("Show update dialog (" + (OperatingSystem.isMac() ? "\u2318U" : "Ctrl+U") + ")");
        tiUpdate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                SelectionEvent e) {
                gotOverallFocus();
                showUpdateDialog(false);
            }
        });

        ToolItem tiDelete = new ToolItem(toolBar, SWT.PUSH);
        tiDelete.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
        tiDelete.setToolTipText("Show remove dialog");
        tiDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(
                SelectionEvent e) {
                gotOverallFocus();
                showRemoveDialog(false);
            }
        });

    }

    /**
     * Replaces the query parameters and loads from index 0 with the current page size; startQuery
     * clears the previous result only once the new task has been accepted.
     */
    public void showQueryResult(
        Connection connection,
        String database,
        String collection,
        List<ShellMethodCall> methodCallChain) {

        this.methodCallChain = methodCallChain;
        this.connection = connection;
        this.database = database;
        this.collection = collection;

        startQuery(currPageSize, 0);

    }

    /**
     * Refreshes the last-page button after each cached page is displayed, disabling it at the end
     * of the results.
     */
    @Override
    protected int displayCachedPage(
        int pageStartIndex,
        int pageSize) {
        int res = super.displayCachedPage(pageStartIndex, pageSize);
        if (!SwtUtils.isNullOrDisposed(tbitLastPage)) {
            tbitLastPage.setEnabled(!isEOF());
        }
        return res;
    }

    /**
     * The last-page button follows the other navigation items but stays disabled at the end of the
     * results even when navigation is enabled.
     */
    @Override
    public void enableNavigation(
        boolean enabled) {
        super.enableNavigation(enabled);
        if (!SwtUtils.isNullOrDisposed(tbitLastPage)) {
            tbitLastPage.setEnabled(enabled && !isEOF());
        }
    }

    @Override
    public void startQuery(
        int nDocsToLoad,
        int initialPageStartIndex) {
        // Only one background read may run at a time; a second request is refused with a message
        // rather than queued.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        try {
            // The task is started first; the old query is cleared and navigation disabled only if
            // the start succeeded, so a failure leaves the previous result usable.
            currentTaskId = docsViewController.startNewQuery(connection, database, collection, this, methodCallChain,
                                                             nDocsToLoad, initialPageStartIndex);
            clearPreviousQuery();
            enableNavigation(false);
        } catch (Exception ex) {
            MessageDialog.openError(getShell(), "Retrieve Documents",
                                    "Couldn't retrieve documents:\n\n" + ex.getMessage());
            return;
        }
        // Marks the read as cancelable, with a warning shown on cancel; retrievePage sets the same
        // flags for cursor reads.
        showOperationStatus("Reading documents", false, false);
        isCancelableOp = true;
        isShowCancelWarning = true;
    }

    private void skipToLastPage() {
        if (!hasLiveCursor()) {
            // Without a live cursor the last page is taken from the cache. For example, last index
            // 57 and page size 20 give start 38, and Math.max keeps results shorter than one page
            // at index 0.
            getPage(Math.max(0, pageCache.getLastIndex() - currPageSize + 1), currPageSize);
        } else {
            // With a live cursor the query is restarted, passing start index -1 instead of a
            // computed offset.
            startQuery(currPageSize, -1);
        }
    }

    /**
     * Picks the cheapest way to show the requested page, in this order: a full page already in the
     * cache; a restart when the page begins before the cache or the cache ends short of the cursor
     * position; the cache again once the cursor is exhausted; a restart when there is no live
     * cursor; otherwise a read of only the missing documents from the cursor.
     */
    @Override
    public void retrievePage(
        int pageStartIndex,
        int pageSize) {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        // first check if page can be retrieved from cache
        if (pageCache.hasFullPage(pageStartIndex, pageSize)) {
            // simply display cached page
            displayCachedPage(pageStartIndex, pageSize);
            return;
        }
        // The cache cannot grow backwards, so a page before its first index needs a fresh query
        // that starts there.
        if (pageCache.getStartingIndex() > pageStartIndex) {
            startQuery(pageSize, pageStartIndex);
            return;
        }
        // If the cursor has already moved past the cache's end, reading on would leave a gap
        // between the cache and the new documents, so the query restarts at the page.
        if (pageCache.getLastIndex() + 1 < getCurrentCursorIndex()) {
            startQuery(pageSize, pageStartIndex);
            return;
        }
        if (isCursorExhausted()) {
            // get it from page cache
            displayCachedPage(pageStartIndex, pageSize);
        } else if (!hasLiveCursor()) {
            startQuery(pageSize, pageStartIndex);
        } else {
            // retrieve (next) page from cursor in backend
            int nDocsToRead = pageCache.getNumberOfMissingDocs(pageStartIndex, pageSize);
            enableNavigation(false);
            int taskId = docsViewController.retrieveNextPage(connection, database, collection,
                                                             result.getCursor(), pageStartIndex,
                                                             pageStartIndex + pageSize - nDocsToRead, nDocsToRead,
                                                             this);
            // A negative id means no read task was started, so the busy status and the cancel
            // flags are left untouched.
            if (taskId < 0) {
                return;
            }
            currentTaskId = taskId;
            showOperationStatus("Reading documents", false, false);
            isCancelableOp = true;
            isShowCancelWarning = true;
        }
    }

    /**
     * A tracked background operation is cancelled through its own task id. Otherwise the current
     * read task is cancelled, its state is reset through operationDone, and a warning is shown if
     * that read asked for one.
     */
    @Override
    protected void cancelTask() {
            if (currBackgroundOp != null) {
                controller.cancelTask(currBackgroundOp.getTaskId());
            } else if (currentTaskId >= 0) {
                // Read before operationDone, so the warning decision uses the value set when the
                // task started.
                boolean showWarning = isShowCancelWarning;
                controller.cancelTask(currentTaskId);
                operationDone();
                if (showWarning) {
                    SwtUtils.showCancelWarning(getShell());
                }
            }
    }

    public void setResetFocusControl(
        Control resetFocusControl) {
        this.resetFocusControl = resetFocusControl;
    }

    /**
     * After the base display, keeps a formatted copy of the result's query for getCurrentQuery,
     * then moves focus to the pending control once.
     */
    @Override
    public void showResult(
        QueryResult result,
        boolean displayDocsCount) {
        super.showResult(result, displayDocsCount);
        if (result != null) {
            queryJson = JsonFormattingStrategy.quickFormat(result.getQuery().toString());
        }
        if (resetFocusControl != null && !resetFocusControl.isDisposed()) {
            resetFocusControl.setFocus();
            resetFocusControl = null;
        }
    }

    @Override
    protected String getCurrentQuery() {
        return queryJson;
    }

    /**
     * The export entry is added only when activateExport is set, after a separator below the base
     * items.
     */
    @Override
    protected void fillPopupMenu(
        Menu menu,
        DocsView.MenuItemStates states) {
        super.fillPopupMenu(menu, states);
        if (activateExport) {
            new MenuItem(menu, SWT.SEPARATOR);

            MenuItem mnExportDocs = new AccMenuItem(menu, SWT.PUSH);
            mnExportDocs.setText("Export Documents");
            mnExportDocs.setImage(iconBlank16x16);
            mnExportDocs.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(
                    SelectionEvent e) {
                    exportDocuments();
                }
            });
        }
    }

    /**
     * Opens the export wizard in result-export mode, prefilled with skip and limit from the method
     * chain, then starts a background task chosen by target (file, collection or clipboard) and
     * source (current result or selected documents). It returns false when the wizard is
     * cancelled, the target is unknown, the selection is empty or an exception occurs.
     */
    @Override
    public boolean exportDocuments() {

        if (exportText.isEmpty()) {
            exportText = "Aggregation pipeline results";
        }

        ExportWizard wizard = new ExportWizard(connectionManager, controller.getSchemaScanner(), connection, database,
                                               collection, () -> null);
        wizard.setSourceText(exportText);

        wizard.setResultExportMode(true);
        // Skip and limit are read from the shell chain; a null part leaves the wizard's own value
        // unchanged.
        Pair<Number, Number> skipLimit = DocsViewController.getSkipAndLimit(methodCallChain);
        if (skipLimit.getFirst() != null) {
            wizard.setSkip(skipLimit.getFirst().intValue());
        }
        if (skipLimit.getSecond() != null) {
            wizard.setLimit(skipLimit.getSecond().intValue());
        }
        // With more than one document selected, the wizard preselects the selected-documents
        // source.
        if (docsView.getSelectionCount() > 1) {
            wizard.setPreselectSelectedDocs(true);
        }
        WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
        dlg.setPageSize(SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));
        int resExport = dlg.open();
        if (resExport != WizardDialog.OK) {
            // user canceled wizard
            return false;
        }
        ExportOptions options = wizard.getOptions();
        ExportSource source = wizard.getExportSource();
        BackgroundOperation op;
        // The prefix marks selection exports in the operation's source line, for example "Selected
        // documents: Aggregation pipeline results".
        String selection = source == ExportSource.SELECTED_DOCS ? "Selected documents: " : "";
        try {
            if (options.getTarget() == ExportContainer.FILE) {
                // export to file
                ExportOptions.FileOptions fileOptions = options.getFileOptions();
                op = backgroundOperationController
                         .createBackgroundOperation(null, null, null,
                                                    "Export Documents", 655360,
                                                    String.format("Source: %s", selection + exportText),
                                                    String.format("Target: %s", fileOptions.filePath));
                // create operation before starting task
                if (source == ExportSource.CURRENT_RESULT) {
                    currentTaskId = docsViewController.exportDocumentsToFile(connection, database, collection, op,
                                                                             fileOptions.filePath, fileOptions.format,
                                                                             fileOptions.formatOptions,
                                                                             methodCallChain, wizard.getSkip(),
                                                                             wizard.getLimit());
                    // Links the operation to the started task id, the id that cancelTask uses for
                    // a current background operation.
                    op.setTaskId(currentTaskId);
                } else if (source == ExportSource.SELECTED_DOCS) {
                    List<Field> selFields = docsView.getSelectedFields();
                    // There is nothing to export without selected fields, so the method returns
                    // false and no task starts.
                    if (selFields == null || selFields.size() < 1) {
                        return false;
                    }
                    currentTaskId = docsViewController.exportSelectedDocumentsToFile(selFields, op,
                                                                                     fileOptions.filePath,
                                                                                     fileOptions.format,
                                                                                     fileOptions.formatOptions);
                    op.setTaskId(currentTaskId);
                }
            } else if (options.getTarget() == ExportContainer.COLLECTION) {
                // export to collection
                ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();
                op = backgroundOperationController
                         .createBackgroundOperation(null, null, null,
                                                    "Export Documents", 655360,
                                                    String.format("Source: %s", selection + exportText),
                                                    String.format("Target: %s @ %s",
                                                                   collectionOptions.targetDatabase,
                                                                   collectionOptions.targetCollection));
                // Collection export writes through the target connection chosen in the wizard,
                // which is passed separately from the source connection.
                if (source == ExportSource.CURRENT_RESULT) {
                    currentTaskId = docsViewController.exportDocumentsToCollection(connection, database, collection, op,
                                                                                   methodCallChain, wizard.getSkip(),
                                                                                   wizard.getLimit(),
                                                                                   wizard.getTargetConnection(),
                                                                                   collectionOptions.targetDatabase,
                                                                                   collectionOptions.targetCollection,
                                                                                   true,
                                                                                   collectionOptions.duplicateIdPolicy,
                                                                                   connectionManager, true);
                    op.setTaskId(currentTaskId);
                } else if (source == ExportSource.SELECTED_DOCS) {
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1) {
                        return false;
                    }
                    currentTaskId = docsViewController.exportSelectedDocumentsToCollection(selFields, op,
                                                                                           wizard.getTargetConnection(),
                                                                                           collectionOptions.targetDatabase,
                                                                                           collectionOptions.targetCollection,
                                                                                           collectionOptions.duplicateIdPolicy,
                                                                                           connectionManager);
                    op.setTaskId(currentTaskId);
                }
            } else if (options.getTarget() == ExportContainer.CLIPBOARD) {
                // export to clipboard
                ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();
                op = backgroundOperationController
                         .createBackgroundOperation(null, null, null,
                                                    "Export Documents", 655360,
                                                    String.format("Source: %s", selection + exportText),
                                                    String.format("Target: Clipboard"));
                if (source == ExportSource.CURRENT_RESULT) {
                    currentTaskId = docsViewController.exportDocumentsToClipboard(connection, database, collection, op,
                                                                                  clipboardOptions.format,
                                                                                  clipboardOptions.formatOptions,
                                                                                  methodCallChain, wizard.getSkip(),
                                                                                  wizard.getLimit(), getShell());
                    op.setTaskId(currentTaskId);
                } else if (source == ExportSource.SELECTED_DOCS) {
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1) {
                        return false;
                    }
                    currentTaskId = docsViewController.exportSelectedDocumentsToClipboard(op, selFields,
                                                                                          clipboardOptions.format,
                                                                                          clipboardOptions.formatOptions,
                                                                                          true, getShell());
                    op.setTaskId(currentTaskId);
                }
            } else {
                return false;
            }
            // This line is reached only for a known target, so op is always assigned here.
            backgroundOperationController.selectOperation(op);
        } catch (Exception ex) {
            // Any failure while creating the operation or starting the task is reported in an
            // information dialog, and the method returns false.
            MessageDialog.openInformation(getShell(), "Export Documents", "Could not export documents:\n\n" + ex.getMessage());

            return false;
        }
        // The hook runs only after the export branch completed without an exception, and it
        // receives the wizard's source.
        onExportStarted(source);
        return true;
    }

}
