/*
 * Displays one array field as a single read-only document and can export it. showArray wraps the
 * array in an ArrayDocument, builds a one-document QueryResult around it and passes it through
 * showResult. showResult zeroes the task IDs, clears the previous result, expands the lone
 * document and can hand focus back to a chosen control. The wrapped document is what
 * exportDocuments sends when the wizard's source is the current result; with selected documents as
 * the source, the fields selected in the docs view are sent instead. The popup menu offers copy
 * actions, plus an export entry only after setActivateExport(true); the editing and query
 * overrides are all empty.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class StaticArrayView extends DocsViewContainer implements IExportable {
    /**
     * One-shot focus target: showResult focuses it if it is not disposed and then clears it, so
     * later results leave focus alone.
     */
    protected Control resetFocusControl = null;
    protected boolean isShowNavigationBar;
    private final ConnectionManager connectionManager;
    /**
     * Label for the export source in the wizard and in the background operation descriptions;
     * exportDocuments replaces null or empty text with a fixed default.
     */
    protected String exportText;
    /**
     * Null until showArray runs; exportDocuments refuses to export while it is null.
     */
    private ArrayDocument doc = null;
    /**
     * Checked in fillPopupMenu to decide whether the separator and the Export Documents entry are
     * added.
     */
    private boolean activateExport = false;

    public void setActivateExport(boolean activateExport) {
        this.activateExport = activateExport;
    }

    public void setExportText(String exportText) {
        this.exportText = exportText;
    }

    public StaticArrayView(Composite parent,
                           CollectionViewerApp controller,
                           AppProperties.CollectionView initView,
                           DBValueConverter valueConverter) {
        super(parent, SWT.NONE, valueConverter);
        this.backgroundOperationController = controller.getBackgroundOperationController();
        this.docsViewController = controller.getDocsViewController();
        this.isShowNavigationBar = false;
        this.connectionManager = controller.getConnectionManager();

        // A single column with zero spacing and margins stacks the toolbar row and the docs view
        // flush against each other.
        GridLayout layout = DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0,0).margins(0,0).extendedMargins(0, 0, 0, 0).create();
        setLayout(layout);

        // The toolbar row is created before docsView, so it sits above it in the one-column grid.
        createNavigationBar(this, isShowNavigationBar);

        docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
        docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true, true).create());
        docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());
        docsView.registerFocusListener(focusAdapter);
        
        setViewSelection(initView);

        addPopupHandler();
        createBottomStatusBar();
    }
    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        toolbarRow = new Composite(owner, SWT.NONE);
        GridLayout layout = DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(5,0).margins(0,0).extendedMargins(0, 5, 5, 5).create();
        toolbarRow.setLayout(layout);
        toolbarRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());

        Label padding = new Label(toolbarRow, SWT.NONE);
        padding.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        // This ensures that View Options buttons stay on the right
        createViewOptions();
    }
    public void showArray(ArrayField array) {
        // Kept in a field so that a later exportDocuments call exports this same wrapped array.
        doc = new ArrayDocument(array);

        // Built with null arguments; hasProjection is overridden to report no projection for this
        // synthetic result.
        QueryResult result = new QueryResult(null, null, null) {
            @Override
            public boolean hasProjection() {
                return false;
            }
        };
        result.setDuration(duration);
        // The count is 1 because the whole array is shown as one document.
        result.setTotalCount(1L);
        result.addDocument(doc);

        // Passing false means no documents count is displayed.
        showResult(result, false);

        // The table view steps into the document only when every element is an object; arrays
        // holding scalars or mixed elements stay at the top level.
        if (array.hasAllObjectElements()) {
            docsView.getDocsTableView().stepInto(false);
        }
    }


    @Override
    protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        // This branch is for a single-value selection and offers copies as text, as the raw value,
        // as a field and as the whole document. The else branch covers multiple selections, and
        // when neither flag is set no copy items are added.
        if(states.mnCollectionCopyValue) {
            MenuItem mnCopyValueAsText = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValueAsText.setText("Copy Value As Text");
            mnCopyValueAsText.setAccelerator(SWT.MOD1 + (int)'C');
            mnCopyValueAsText.setImage(iconCopy16x16);
            mnCopyValueAsText.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
                }
            });

            MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Value");
            mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + (int)'C');
            mnCopyValue.setImage(iconBlank16x16);
            mnCopyValue.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.VALUE);
                }
            });

            MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
            mnCopyField.setText("Copy Field");
            mnCopyField.setAccelerator(SWT.MOD1 + 65536 + (int)'C');
            mnCopyField.setImage(iconBlank16x16);
            mnCopyField.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.FIELD);
                }
            });

            MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Document");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + (int)'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);
            mnCopyDoc.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copyDocumentsToClipboard();
                }
            });
        } else if(states.mnCollectionCopyMultiple) {
            // For multiple selections, Copy Selected Items copies in FIELD format, like Copy Field
            // in the single-value branch.
            MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Selected Items");
            mnCopyValue.setAccelerator(SWT.MOD1 + (int)'C');
            mnCopyValue.setImage(iconCopy16x16);
            mnCopyValue.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.FIELD);
                }
            });

            MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Selected Documents");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + (int)'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);
            mnCopyDoc.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copyDocumentsToClipboard();
                }
            });
        }

        // When no copy items were added above, this separator becomes the first entry in the menu.
        if (activateExport) {
            new MenuItem(menu, SWT.SEPARATOR);

            MenuItem mnExportDocs = new AccMenuItem(menu, SWT.PUSH);
            mnExportDocs.setText("Export Documents");
            mnExportDocs.setImage(iconBlank16x16);
            mnExportDocs.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    exportDocuments();
                }
            });
        }
    }

    public void setResetFocusControl(Control resetFocusControl) {
        this.resetFocusControl = resetFocusControl;
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        // Both the view's current task ID and the result's task ID are set to 0, so the two match.
        this.currentTaskId = 0;

        result.setTaskId(0);

        clearPreviousQuery();
        super.showResult(result, displayDocsCount);

        // With exactly one document, which showArray always supplies, its tree node is expanded so
        // the array contents show at once.
        if(result != null && result.getDocsContainer().size() == 1) {
            docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
        }

        // A disposed control is skipped but not cleared, so it is checked again on the next
        // result.
        if(resetFocusControl != null && !resetFocusControl.isDisposed()) {
            resetFocusControl.setFocus();
            resetFocusControl = null;
        }
    }

    @Override
    public boolean exportDocuments() {
        if (doc == null) {
            MessageDialog.openInformation(getShell(), "Warning", "No documents to export.");
            return false;
        }
        // This list holds only the wrapped array document and is what the CURRENT_RESULT branches
        // export.
        List<Document> docs = new ArrayList<>();
        docs.add(doc);

        // Example: with no export text set, each operation is described as "Source: Aggregation
        // pipeline results".
        if (exportText == null || exportText.isEmpty()) {
            exportText = String.format("Aggregation pipeline results");
        }
        ExportWizard wizard = new ExportWizard(connectionManager, null, null, "", "", () -> null);
        wizard.setSourceText(exportText);
        // The wizard is set up for exporting an already loaded result: CSV is disabled and the
        // skip and limit controls are hidden.
        wizard.setResultExportMode(true);
        wizard.setCSVExportEnabled(false);
        wizard.showSkipAndLimit(false);

        // With more than one item selected, the wizard preselects the selected-documents source;
        // with zero or one selected, it keeps its own default.
        if(docsView.getSelectionCount() > 1) {
            wizard.setPreselectSelectedDocs(true);
        }

        WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
        // 700x300 logical units are converted to physical pixels so the page keeps its size on
        // high-DPI screens.
        dlg.setPageSize( SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));
        int resExport = dlg.open();
        // Any result other than OK, such as Cancel, ends here without creating a background
        // operation.
        if (resExport != WizardDialog.OK) {
            return false;
        }

        ExportOptions options = wizard.getOptions();
        ExportSource source = wizard.getExportSource();
        BackgroundOperation op;

        // Example: with SELECTED_DOCS and exportText "Aggregation pipeline results", the operation
        // reads "Source: Selected documents: Aggregation pipeline results".
        final String selection = source == ExportSource.SELECTED_DOCS ? "Selected documents: " : "";

        // Each target branch creates a background operation, then exports either docs or the
        // selected fields, and stores the returned task ID in both currentTaskId and the
        // operation.
        if(options.getTarget() == ExportContainer.FILE) {
            ExportOptions.FileOptions fileOptions = options.getFileOptions();

            op = backgroundOperationController.createBackgroundOperation(null,
                    null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: %s", fileOptions.filePath));

            if(source == ExportSource.CURRENT_RESULT) {
                currentTaskId = docsViewController.exportDocumentsToFile(docs, op, fileOptions.format, fileOptions.filePath, null, fileOptions.formatOptions);
                op.setTaskId(currentTaskId);
            } else if(source == ExportSource.SELECTED_DOCS) {
                List<Field> selFields = docsView.getSelectedFields();
                // A null or empty selection ends the export with false before the operation is
                // selected or onExportStarted is called.
                if(selFields == null || selFields.size() < 1)
                    return false;

                currentTaskId = docsViewController.exportSelectedDocumentsToFile(selFields,
                        op, fileOptions.filePath, fileOptions.format, fileOptions.formatOptions);
                op.setTaskId(currentTaskId);
            }
        } else if(options.getTarget() == ExportContainer.COLLECTION) {
            ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();

            op = backgroundOperationController.createBackgroundOperation(null,
                    null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: %s @ %s",
                            collectionOptions.targetDatabase,
                            collectionOptions.targetCollection));

            if(source == ExportSource.CURRENT_RESULT) {
                // The target connection, database, collection and duplicate ID policy all come
                // from the choices made in the wizard.
                currentTaskId = docsViewController.exportDocumentsToCollection(op, docs, null,
                        wizard.getTargetConnection(),
                        collectionOptions.targetDatabase,
                        collectionOptions.targetCollection,
                        collectionOptions.duplicateIdPolicy, null);
                op.setTaskId(currentTaskId);
            }
            else if(source == ExportSource.SELECTED_DOCS) {
                List<Field> selFields = docsView.getSelectedFields();
                if(selFields == null || selFields.size() < 1)
                    return false;

                currentTaskId = docsViewController.exportSelectedDocumentsToCollection(selFields, op,
                        wizard.getTargetConnection(),
                        collectionOptions.targetDatabase,
                        collectionOptions.targetCollection,
                        collectionOptions.duplicateIdPolicy,
                        connectionManager);
                op.setTaskId(currentTaskId);
            }
        } else if(options.getTarget() == ExportContainer.CLIPBOARD) {
            ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();

            op = backgroundOperationController.createBackgroundOperation(null,
                    null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: Clipboard"));

            if(source == ExportSource.CURRENT_RESULT) {
                // The clipboard export receives the shell along with the chosen format and its
                // options.
                currentTaskId = docsViewController.exportDocumentsToClipboard(op, docs, null, clipboardOptions.format, clipboardOptions.formatOptions, true, getShell());
                op.setTaskId(currentTaskId);
            }
            else if(source == ExportSource.SELECTED_DOCS) {
                List<Field> selFields = docsView.getSelectedFields();
                if(selFields == null || selFields.size() < 1)
                    return false;

                currentTaskId = docsViewController.exportSelectedDocumentsToClipboard(op,
                        selFields,
                        clipboardOptions.format,
                        clipboardOptions.formatOptions,
                        true,
                        getShell());
                op.setTaskId(currentTaskId);
            }
        } else
            return false;

        // This point is reached only for the file, collection and clipboard targets, each of which
        // assigns op.
        backgroundOperationController.selectOperation(op);

        // Returning true means the export was started in the background, not that it has finished.
        onExportStarted(source);
        return true;
    }

    /**
     * Neither update nor remove dialogs are offered here; both overrides do nothing.
     */
    @Override
    public void showUpdateDialog(boolean preselectQuery) {}

    @Override
    public void showRemoveDialog(boolean preselectQuery) {}

    /**
     * This and the other editing entry points down to addTableColumn are empty, so values, field
     * names, documents and table columns cannot be changed through this view.
     */
    @Override
    public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption) {

    }

    @Override
    public void updateFieldName(Field field, String newName) {

    }

    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {

    }

    /**
     * Nothing is reloaded; the view keeps showing the array last passed to showArray.
     */
    @Override
    public void refreshDocument() {

    }

    /**
     * No query builder is toggled in this view.
     */
    @Override
    public void toggleQueryBuilder() {

    }

    @Override
    public void addDocument() {

    }

    @Override
    public void deleteDocument() {

    }

    @Override
    public void addKey() {

    }

    @Override
    public void renameKey() {

    }

    @Override
    public void removeField() {

    }

    @Override
    public void removeMultipleItems() {

    }

    @Override
    public void pasteDocuments() {

    }

    @Override
    public void editValue() {

    }

    @Override
    public void editDocumentJson() {

    }

    @Override
    public void addNewValue() {

    }

    @Override
    public void addElementInTableView() {

    }

    @Override
    public void addTableColumn() {

    }

    /**
     * Selection changes trigger no extra work in this view.
     */
    @Override
    public void selectionChanged() {

    }
}
