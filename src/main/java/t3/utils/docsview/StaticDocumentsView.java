/*
 * Shows a fixed in-memory list of documents in the shared document view. Its pop-up menu offers
 * copy actions and, when enabled, an export action. The toolbar gets an extra button that jumps to
 * the last page. Callers pass documents to showDocuments, which wraps them in a one-page
 * QueryResult whose total count is the list size and hands it to showResult. exportDocuments reads
 * the same list, runs the export wizard and starts a background task through the controllers taken
 * from the app in the constructor. The editing, update and remove hooks of the parent do nothing
 * here.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class StaticDocumentsView extends DocsViewContainer implements IExportable {
    /**
     * Control that gets focus after the next showResult call; showResult clears it afterwards, so
     * each assignment takes effect once.
     */
    protected Control resetFocusControl = null;

    /**
     * Documents currently shown and used as the source for export. The list is stored by reference
     * in showDocuments. It starts empty, so export reports "No documents to export." until
     * documents are shown.
     */
    protected List<Document> documents = new ArrayList<>();

    /**
     * Visibility flag handed to createNavigationBar in the constructor.
     */
    protected boolean isShowNavigationBar;

    private final ConnectionManager connectionManager;

    /**
     * Read only inside fillPopupMenu, so it decides whether menus built after it is set include
     * "Export Documents".
     */
    protected boolean activateExport = false;

    /**
     * Label used in the export wizard and in the background operation's "Source:" line. If it is
     * empty when export starts, a default text is stored here and kept for later exports.
     */
    private String exportText = "";

    /**
     * Toolbar button added on top of the base navigation bar; it jumps to the last page.
     */
    private ToolItem tbitLastPage;

    public void setActivateExport(boolean activateExport) {
        this.activateExport = activateExport;
    }

    public void setExportText(String text) {
        exportText = text;
    }

    /**
     * Order matters: the connection, background-operation and docs-view controllers and the page
     * size are set first. The navigation bar is then created before the DocsView, so it is added
     * to this composite ahead of the view. Focus, popup and status-bar wiring come last, once
     * docsView exists.
     */
    public StaticDocumentsView(Composite parent, CollectionViewerApp controller, AppProperties.CollectionView initView, boolean isShowNavigationBar) {
        super(parent, SWT.NONE, controller.createDBValueConverter());

        connectionManager = controller.getConnectionManager();
        backgroundOperationController = controller.getBackgroundOperationController();
        docsViewController = controller.getDocsViewController();

        this.isShowNavigationBar = isShowNavigationBar;

        // Initial page length from the application properties; the last-page button also uses it
        // as the page size.
        currPageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();

        setLayout(DpiGridLayoutFactory.swtDefaults().margins(0,0).spacing(0,0).extendedMargins(0,0,0,0).create());

        createNavigationBar(this, isShowNavigationBar);

        docsView = new DocsView(this, this, valueConverter,
                null, controller.createColComparator());
        // The view fills and grabs all remaining space, so the navigation and status bars keep
        // only their own size.
        docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

        docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(),
                AppProperties.INSTANCE.getJsonViewFormat());

        docsView.registerFocusListener(focusAdapter);

        this.setViewSelection(initView);

        addPopupHandler();

        createBottomStatusBar();
    }

    @Override
    protected void createNavigationBar(Composite owner, boolean isVisible) {
        super.createNavigationBar(owner, isVisible);

        // toolBar comes from the super call just above, so that call has to run before this item
        // is created.
        tbitLastPage = new ToolItem(toolBar, SWT.PUSH);
        tbitLastPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
        tbitLastPage.setToolTipText("Skip to last page");

        tbitLastPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts the page so that it ends on the last cached index. For example, last
                // index 99 and page size 20 give a start of 80, showing 80 to 99. With last index
                // 5, 5 - 20 + 1 = -14 is raised to 0.
                getPage(Math.max(0, pageCache.getLastIndex() - currPageSize + 1), currPageSize);
            }
        });
    }
    /**
     * Replaces the shown list and displays all of it as a single result starting at index 0, so
     * paging works on the full list.
     */
    public void showDocuments(List<Document> documents) {
        this.documents = documents;

        // Result built without the usual constructor arguments; hasProjection is forced to false
        // for this list.
        QueryResult result = new QueryResult(null, null, null) {
            @Override
            public boolean hasProjection() {
                return false;
            }
        };

        // duration is inherited state and is copied into the result as it stands.
        result.setDuration(duration);
        result.setPageStartIndex(0);
        result.setFirstDocIndex(0);
        result.setTotalCount(documents.size());

        result.getDocsContainer().setDocuments(documents);
        showResult(result, true);
    }


    /**
     * Builds the context menu from the selection states. A copyable single value gets four copy
     * formats. A multiple selection gets two items: copying the selected items in FIELD format and
     * copying the documents. The export entry is added after either branch whenever activateExport
     * is set, even if neither copy branch applied.
     */
    @Override
    protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        MenuItem mnCopyValueAsText, mnCopyValue, mnCopyField, mnCopyDoc, mnExportDocs;

        if (states.mnCollectionCopyValue) {
            mnCopyValueAsText = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValueAsText.setText("Copy Value As Text");
            // MOD1+C is assigned to the first copy item in both branches, so the main copy
            // shortcut follows whichever branch is shown.
            mnCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');
            mnCopyValueAsText.setImage(iconCopy16x16);

            mnCopyValueAsText.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
                }
            });

            mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Value");
            mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');
            mnCopyValue.setImage(iconBlank16x16);

            mnCopyValue.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.VALUE);
                }
            });

            mnCopyField = new AccMenuItem(menu, SWT.PUSH);
            mnCopyField.setText("Copy Field");
            mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
            mnCopyField.setImage(iconBlank16x16);

            mnCopyField.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copySelectionToClipboard(CopyFormat.FIELD);
                }
            });

            mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Document");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);

            mnCopyDoc.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copyDocumentsToClipboard();
                }
            });
        } else if (states.mnCollectionCopyMultiple) {
            mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
            mnCopyValue.setText("Copy Selected Items");
            mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
            mnCopyValue.setImage(iconCopy16x16);

            mnCopyValue.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // In a multiple selection the items are copied in FIELD format, the same as
                    // "Copy Field" for a single value.
                    copySelectionToClipboard(CopyFormat.FIELD);
                }
            });

            mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
            mnCopyDoc.setText("Copy Selected Documents");
            mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
            mnCopyDoc.setImage(iconCopyMultiple16x16);

            mnCopyDoc.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    copyDocumentsToClipboard();
                }
            });
        }
        if (activateExport) {
            // The separator only splits export from the copy items and is not referenced
            // afterwards.
            @SuppressWarnings("unused") MenuItem mnSep1 = new MenuItem(menu, SWT.SEPARATOR);
            mnExportDocs = new AccMenuItem(menu, SWT.PUSH);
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

    @Override
    public boolean exportDocuments() {
        // Returns true only when a background export task was started. It returns false for an
        // empty list, a cancelled wizard, an unknown target, an empty selection or a null
        // operation.
        if (exportText.isEmpty()) {
            exportText = "Aggregation pipeline results";
        }
        if (documents.isEmpty()) {
            MessageDialog.openInformation(getShell(), "Warning", "No documents to export.");
            return false;
        }

        // The wizard is created without a source database or collection and with a supplier that
        // returns null. Result-export mode and the sample documents tell it to work from this
        // list.
        ExportWizard wizard = new ExportWizard(connectionManager, null, null, "", "", () -> null);
        wizard.setSourceText(exportText);
        wizard.setResultExportMode(true);
        // The wizard receives at most the first 50 documents as samples, however long the list is.
        wizard.setSampleDocs(documents.stream().limit(50).collect(Collectors.toList()));
        wizard.showSkipAndLimit(false);
        // When more than one item is selected, the wizard starts with the selected-documents
        // source already chosen.
        if (docsView.getSelectionCount() > 1) {
            wizard.setPreselectSelectedDocs(true);
        }

        WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
        // The dialog page size is given in logical units and converted to physical pixels for the
        // current display scaling.
        dlg.setPageSize(SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));

        int resExport = dlg.open();
        if (resExport != Window.OK) {
            return false;
        }

        ExportOptions options = wizard.getOptions();
        ExportSource source = wizard.getExportSource();

        // Prefix for the "Source:" line, so an export of selected documents is labelled as such.
        String selection = source == ExportSource.SELECTED_DOCS ? "Selected documents: " : "";
        BackgroundOperation op;
        // Every target follows the same pattern: create the operation with the target's label,
        // start the controller task either for the whole list or for the selected fields, and
        // store the returned task id on the operation.
        if (options.getTarget() == ExportContainer.FILE) {
            ExportOptions.FileOptions fileOptions = options.getFileOptions();

            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: %s", fileOptions.filePath));
            // CURRENT_RESULT exports the full documents list rather than only the visible page.
            if (source == ExportSource.CURRENT_RESULT) {
                currentTaskId = docsViewController.exportDocumentsToFile(documents,
                        op,
                        fileOptions.format,
                        fileOptions.filePath,
                        null,
                        fileOptions.formatOptions);
                op.setTaskId(currentTaskId);
            } else if (source == ExportSource.SELECTED_DOCS) {
                // The selection is read after the dialog closes, so it reflects the view's state
                // at that time.
                List<Field> selFields = docsView.getSelectedFields();
                // An empty or null selection ends the export here with false, after the background
                // operation has already been created.
                if (selFields == null || selFields.size() < 1) {
                    return false;
                }
                currentTaskId = docsViewController.exportSelectedDocumentsToFile(selFields,
                        op,
                        fileOptions.filePath,
                        fileOptions.format,
                        fileOptions.formatOptions);
                op.setTaskId(currentTaskId);
            }
        } else if (options.getTarget() == ExportContainer.COLLECTION) {
            ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();

            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: %s @ %s", collectionOptions.targetDatabase, collectionOptions.targetCollection));
            if (source == ExportSource.CURRENT_RESULT) {
                currentTaskId = docsViewController.exportDocumentsToCollection(
                        op, documents, null,
                        wizard.getTargetConnection(), collectionOptions.targetDatabase,
                        collectionOptions.targetCollection, collectionOptions.duplicateIdPolicy,
                        connectionManager);
                op.setTaskId(currentTaskId);
            } else if (source == ExportSource.SELECTED_DOCS) {
                List<Field> selFields = docsView.getSelectedFields();
                if (selFields == null || selFields.size() < 1) {
                    return false;
                }
                currentTaskId = docsViewController.exportSelectedDocumentsToCollection(
                        selFields, op,
                        wizard.getTargetConnection(), collectionOptions.targetDatabase,
                        collectionOptions.targetCollection, collectionOptions.duplicateIdPolicy,
                        connectionManager);
                op.setTaskId(currentTaskId);
            }
        } else if (options.getTarget() == ExportContainer.CLIPBOARD) {
            ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();

            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null,
                    "Export Documents",
                    131072,
                    String.format("Source: %s", selection + exportText),
                    String.format("Target: Clipboard"));

            if (source == ExportSource.CURRENT_RESULT) {
                currentTaskId = docsViewController.exportDocumentsToClipboard(
                        op,
                        documents,
                        null,
                        clipboardOptions.format,
                        clipboardOptions.formatOptions, true, getShell());
                op.setTaskId(currentTaskId);
            } else if (source == ExportSource.SELECTED_DOCS) {
                List<Field> selFields = docsView.getSelectedFields();
                if (selFields == null || selFields.size() < 1) {
                    return false;
                }
                currentTaskId = docsViewController.exportSelectedDocumentsToClipboard(
                        op,
                        selFields, clipboardOptions.format, clipboardOptions.formatOptions,
                        true, getShell());
                op.setTaskId(currentTaskId);
            }
        } else {
            return false;
        }

        if (op == null) {
            return false;
        }

        // After the task starts, it is selected in the background-operation UI and onExportStarted
        // is told which source was used.
        backgroundOperationController.selectOperation(op);
        onExportStarted(source);
        return true;
    }

    public void setResetFocusControl(Control resetFocusControl) {
        this.resetFocusControl = resetFocusControl;
    }
    /**
     * Resets the task id to 0 on both this view and the result before the base class displays it,
     * so the shown data is not linked to an earlier export task.
     */
    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        currentTaskId = 0;
        result.setTaskId(0);
        super.showResult(result, displayDocsCount);

        // When the result holds exactly one document, its tree node is expanded so its fields are
        // visible at once.
        if (result != null && result.getDocsContainer().size() == 1 ) {
            docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
        }

        if (resetFocusControl != null && !resetFocusControl.isDisposed()) {
            resetFocusControl.setFocus();

            // One-time use only
            resetFocusControl = null;
        }
    }

    /**
     * This and every following override have empty bodies, so update, remove, add, edit, paste,
     * table-editing and selection-change requests from the shared view have no effect in this
     * view.
     */
    @Override
    public void showUpdateDialog(boolean preselectQuery) {
    }

    @Override
    public void showRemoveDialog(boolean preselectQuery) {
    }

    @Override
    public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption) {
    }

    @Override
    public void updateFieldName(Field field, String newName) {
    }

    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
    }

    @Override
    public void refreshDocument() {
    }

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

    @Override
    public void selectionChanged() {
    }
}
