/*
 * Provides two SWT/JFace dialogs that move connection settings in and out of the application as
 * text holding connection URIs. The export dialog shows the connections passed to
 * addConnectionInfo and lets the user remove rows and choose whether passwords and extensions are
 * included. It then has the GUIActionHandler serialize the remaining list and writes that text to
 * a file on a background daemon thread. The import dialog merges connections from external
 * sources, read in its constructor, with connections parsed from files the user opens, and shows
 * them all in one checkable table. On confirm it renames the checked connections, hands them to
 * the handler and disables every listed external source in AppProperties. In both dialogs, row i
 * of the table matches element i of the backing list, and removals, check states and imports all
 * depend on that.
 */
package t3.utils.connman;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.StringHelpers;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class ConnectionInfoIO {
    /**
     * File dialog filter patterns, matched to fileExtensionNames by position because SWT pairs
     * filter names and extensions by index.
     */
    public static final String[] fileExtensions = {
            "*.uri",
            "*.txt",
            "*"};
    /**
     * Labels in the same order as fileExtensions; a new filter needs an entry in both arrays.
     */
    public static final String[] fileExtensionNames = {
            "Connection URI files (*.uri)",
            "Text files (*.txt)",
            "All files (*)"};

    /**
     * Shared by both dialog areas: fills and grabs space in both directions and keeps a 700x350
     * minimum so the table stays usable when the dialog shrinks.
     */
    protected static DpiGridDataFactory getConnectionInfoIOGridDataFactory() {
        return DpiGridDataFactory.fillDefaults()
                                 .grab(true, true)
                                 .minSize(700, 350);
    }

    /**
     * The connection list can be filled through addConnectionInfo before the dialog area exists;
     * updateContents copies it into the table only once the table has been built.
     */
    public static class ExportDialog extends SmartSizeDialogBase {
        private Button        btnIncludeExtensions;
        private Button        btnIncludePasswords;
        private GUIActionHandler manager;
        /**
         * Backing list for the table; table removals edit this list, and getURIs serializes
         * exactly what remains.
         */
        private List<ConnectionInfo> connectionInfos = new ArrayList<>();
        protected ConnectionTableContainer connectionTable;

        protected ExportDialog(Shell parentShell, GUIActionHandler manager) {
            super(parentShell);
            this.manager = manager;
            setShellText("Export Connections");
        }

        @Override
        protected void okPressed() {
            // The OK button is labelled "Export", so the standard OK path goes through the file
            // prompt instead of simply closing.
            exportPressed();
        }

        public void exportPressed() {
            Logger.debug("Export pressed");
            FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
            dlg.setText("Export connections to...");
            dlg.setFileName("MongoChef_Connection_URI_Export.uri");
            dlg.setFilterNames(fileExtensionNames);
            dlg.setFilterExtensions(fileExtensions);
            dlg.setOverwrite(true);
            String filename = dlg.open();
            // A cancelled file prompt returns null; the dialog then stays open and nothing is
            // written.
            if (filename == null) {
                return;
            }
            // Serialized here on the UI thread: getURIs reads the checkbox states, and the worker
            // thread cannot read those widgets, nor can anyone once close() has disposed them.
            String urisToSave = getURIs();
            Logger.debug("Export to file: " + filename);
            // Only the captured filename and text cross into the thread, so the write does not
            // depend on the dialog after it closes; result messages return to the UI thread
            // through asyncExec.
            new Daemon3TThread(()->{
                    try (PrintStream out = new PrintStream(new FileOutputStream(filename))) {
                        out.print(urisToSave);
                        // PrintStream swallows IOExceptions, so checkError is the only sign of a
                        // failed write; it is turned into an exception so that the error message
                        // below reports it.
                        if (out.checkError()) {
                            throw new IOException("Could not write the file completely: " + filename);
                        }
                        Display.getDefault().asyncExec(()->{
                            Shell shell;
                            // The export dialog has already closed, so messages open on the parent
                            // shell; if that shell has been disposed in the meantime, the message
                            // is skipped.
                            if ((shell = getParentShell()) != null && !shell.isDisposed()) {
                                MessageDialog.openInformation(shell, "Export Connections", "Successfully exported connection settings to:\n" + StringHelpers.leftShorten(filename, 120, "... "));
                            }
                        });
                    } catch (Exception ex) {
                        // Catches file-open failures from FileOutputStream as well as the
                        // checkError exception; the user sees only the exception message.
                        Logger.error(ex);
                        Display.getDefault().asyncExec(()->{
                            Shell shell;
                            if ((shell = getParentShell()) != null && !shell.isDisposed()) {
                                MessageDialog.openInformation(shell, "Export Connections", "Error exporting connections:\n\n" + ex.getMessage());
                            }
                        });
                    }
            }, "connectionExport").start();

            // Closes right after the thread starts, so the dialog is gone before the write
            // finishes and success or failure shows up later as a separate message.
            close();
        }

        /**
         * Appends without checking for duplicates; the table refresh happens only if the table has
         * been created.
         */
        public void addConnectionInfo(Collection<ConnectionInfo> connectionInfos) {
            this.connectionInfos.addAll(connectionInfos);
            updateContents();
        }

        @Override
        protected void updateContents() {
            // connectionTable is null until createDialogArea has run, so earlier calls only fill
            // the list.
            if (connectionTable != null) {
                connectionTable.getTableViewer().setInput(connectionInfos);
            }
        }

        protected String getURIs() {
            // Needs both checkboxes to exist and not be disposed, so it can only be called while
            // the dialog area is alive.
            return manager.toMultipleUris(connectionInfos, btnIncludePasswords.getSelection(), btnIncludeExtensions.getSelection());
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).margins(10, 10).create());
            container.setLayoutData(getConnectionInfoIOGridDataFactory().create());

            Composite btnContainer = new Composite(container, SWT.NONE);
            btnContainer.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
            btnIncludePasswords = new Button(btnContainer, SWT.CHECK);
            btnIncludePasswords.setText("Include &passwords");
            // Both options start checked, so a plain Export writes passwords and extensions unless
            // the user clears them.
            btnIncludePasswords.setSelection(true);
            btnIncludeExtensions = new Button(btnContainer, SWT.CHECK);
            btnIncludeExtensions.setText("Include 3T &extensions (e.g. SSH configuration)");
            btnIncludeExtensions.setSelection(true);
            Label lblName = new Label(container, SWT.NONE);
            lblName.setText("The following connection settings will be exported:");
            Composite tablePanel = new Composite(container, SWT.NONE);
            tablePanel.setLayoutData(DpiGridDataFactory.swtDefaults()
                    .align(GridData.FILL, GridData.FILL)
                    .span(1, 1)
                    .grab(true, true)
                    .create());
            connectionTable = new ConnectionTableContainer(tablePanel);

            Menu ctxMenu = new Menu(connectionTable.getConnectionTable());
            MenuItem miRmFromList = new MenuItem(ctxMenu, SWT.PUSH);
            miRmFromList.setText("Remove from list");
            miRmFromList.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    removeSelectionFromTable();
                }
            });
            connectionTable.getConnectionTable().setMenu(ctxMenu);
            // Delete and Backspace do the same as the "Remove from list" context menu item.
            connectionTable.getConnectionTable().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
                        removeSelectionFromTable();
                    }
                }
            });

            return container;
        }

        /**
         * Removes the selected rows from the backing list, then selects the row that moved into
         * the first removed row's position. Example: list A,B,C,D with B and C selected gives
         * index 1; after removal the list is A,D and min(1,1)=1 selects D. If only the last row C
         * of A,B,C is removed, index 2 is clamped to 1 and B is selected.
         */
        private void removeSelectionFromTable() {
            IStructuredSelection selection = (IStructuredSelection) connectionTable.getTableViewer().getSelection();
            if (selection.size() == 0) return;

            List<ConnectionInfo> infos = selection.toList();
            int index = connectionInfos.indexOf(selection.getFirstElement());
            // List.remove(Object) drops the first element equal to each selected one.
            infos.forEach(connectionInfos::remove);
            updateContents();
            // With nothing left, Export and the table are disabled so an empty list cannot be
            // exported, and focus moves to Cancel because the disabled table cannot keep it.
            if (connectionInfos.size() == 0) {
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                connectionTable.getConnectionTable().setEnabled(false);
                getButton(IDialogConstants.CANCEL_ID).setFocus();
            } else {
                connectionTable.getTableViewer().setSelection(new StructuredSelection(connectionInfos.get(Math.min(index, connectionInfos.size() - 1))));
            }
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Export", true);
            createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        }
    }

    /**
     * Blocks on open and is application-modal. The constructor reads external-source connections
     * before any widget exists, so hasExternalImports answers correctly even before open().
     */
    public static class ImportDialog extends SmartSizeDialogBase {
        protected GUIActionHandler         manager;
        /**
         * Set by fromFilePressed and cleared when a file load finishes, fails or does not start;
         * while set, it blocks a second file open and the Import button.
         */
        protected AtomicBoolean importingFromFileInProgress = new AtomicBoolean(false);
        /**
         * Connections parsed from opened files, appended under this list's own lock by
         * _file_import.
         */
        protected final List<ConnectionInfo> manuallyImportedConnections = new ArrayList<>();
        protected final List<ConnectionInfo> externalImports = new ArrayList<>();
        /**
         * Rebuilt by updateContents with manual imports first and external ones after.
         * importPressed maps checked row indices back through it, so it must match the table's row
         * order.
         */
        protected List<ConnectionInfo> currentListInTable = new ArrayList<>();
        Label lblInfoText;

        protected ConnectionTableContainer connectionTableContainer;

        protected ImportDialog(Shell parentShell, GUIActionHandler manager) {
            super(parentShell);
            setBlockOnOpen(true);
            setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
            setShellText("Import Connections");
            this.manager = manager;
            // External sources are queried once per dialog instance; later changes to those
            // sources do not appear.
            this.externalImports.addAll(manager.getConnectionsFromExternalSources());
        }

        public boolean hasExternalImports() {
            return !externalImports.isEmpty();
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);

            container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).create());
            container.setLayoutData(getConnectionInfoIOGridDataFactory().create());

            lblInfoText = new Label(container, SWT.NONE);
            lblInfoText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).create());
            lblInfoText.setText("Please select connection settings to import:");

            ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
            // Sits in the second grid column beside the label, aligned to the right end of the
            // row.
            toolBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.END).span(1, 1).grab(false, false).create());
            ToolItem tiFromFile = new ToolItem(toolBar, SWT.PUSH);
            tiFromFile.setText("&Open Connection URI File...");
            tiFromFile.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
            tiFromFile.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    fromFilePressed();
                }
            });

            Composite tablePanel = new Composite(container, SWT.NONE);
            // Spans both columns so the table sits under both the label and the toolbar.
            tablePanel.setLayoutData(DpiGridDataFactory.swtDefaults()
                    .align(GridData.FILL, GridData.FILL)
                    .span(2, 1)
                    .grab(true, true)
                    .create());

            // This dialog alone passes the extra flag; the checked state of the rows decides what
            // gets imported.
            connectionTableContainer = new ConnectionTableContainer(tablePanel, true);
            addFromColumnToTable();
            addCtxMenuToTable();
            connectionTableContainer.getConnectionTable().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Space toggles, Enter checks and Delete unchecks the selected rows. doit is
                    // cleared so the table's own handling of the key does not also run.
                    if (e.keyCode == SWT.SPACE) {
                        toggleCheckOfSelectedItems();
                        e.doit = false;
                    } else if (e.keyCode == SWT.CR) {
                        setCheckedOfSelectedItems(true);
                        e.doit = false;
                    } else if (e.keyCode == SWT.DEL) {
                        setCheckedOfSelectedItems(false);
                        e.doit = false;
                    }
                }
            });
            return container;
        }

        /**
         * Context-menu equivalents of the Enter and Delete keys; both act on the selected rows
         * only.
         */
        protected void addCtxMenuToTable() {
            Menu ctxMenu = new Menu(connectionTableContainer.getConnectionTable());
            MenuItem checkItems = new MenuItem(ctxMenu, SWT.PUSH);
            checkItems.setText("Include in import");
            checkItems.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    setCheckedOfSelectedItems(true);
                }
            });
            MenuItem uncheckItems = new MenuItem(ctxMenu, SWT.PUSH);
            uncheckItems.setText("Exclude from import");
            uncheckItems.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    setCheckedOfSelectedItems(false);
                }
            });
            connectionTableContainer.getConnectionTable().setMenu(ctxMenu);
        }

        /**
         * Adds a "Source" column with weight 15. The table's parent must use a TableColumnLayout,
         * otherwise the cast throws ClassCastException.
         */
        protected void addFromColumnToTable() {
            TableColumn impSourceCol = new TableColumn(connectionTableContainer.getConnectionTable(), SWT.NONE);
            impSourceCol.setText("Source");
            final TableColumnLayout tableColumnLayout  = ((TableColumnLayout) connectionTableContainer.getConnectionTable().getParent().getLayout());
            tableColumnLayout.setColumnData(impSourceCol, new ColumnWeightData(15));
            final TableViewer tv = connectionTableContainer.getTableViewer();
            final TableViewerColumn tableViewerColumn = new TableViewerColumn(tv, impSourceCol);
            tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(final Object element) {
                    // Rows without a source, or whose source name is empty, get a fixed default
                    // label instead of a blank cell.
                    if (element == null || !( element instanceof ConnectionInfo)) return "";
                    final ConnectionInfo       info   = (ConnectionInfo) element;
                    final IExternalImportSource source = info.getImportSource();
                    String sourceName = source != null ? source.getImportSourceName() : "";
                    if (sourceName.isEmpty()) {
                        return "MongoChef";
                    }
                    return sourceName;
                }
            });
        }

        /**
         * Changes the text only once external imports exist and never changes it back; the
         * relayout lets the label grow to its two lines.
         */
        private void updateInfoLabel() {
            if (externalImports.size() > 0) {
                lblInfoText.setText("The following connection settings were found on your computer.\n" +
                        "Please select connection settings to import:");
                lblInfoText.getParent().layout(true, true);
            }
        }

        /**
         * Rebuilds the table contents and then sets each row's check: checked unless the row has a
         * named source that AppProperties reports as disabled. Because importPressed disables
         * every listed source, those connections come up unchecked next time. Each call recomputes
         * every check, so a new file import replaces the user's earlier toggles with these
         * defaults.
         */
        @Override
        public void updateContents() {
            currentListInTable = new ArrayList<>();
            updateInfoLabel();
            currentListInTable.addAll(manuallyImportedConnections);
            currentListInTable.addAll(externalImports);
            connectionTableContainer.getTableViewer().setInput(currentListInTable);
            final List<TableItem> items = Arrays.asList(connectionTableContainer.getConnectionTable().getItems());
            // Pairs TableItem i with list element i, which holds only while the viewer creates one
            // item per element in list order.
            for (int index = 0; index < items.size(); index++) {
                final ConnectionInfo       c = currentListInTable.get(index);
                final IExternalImportSource importSource = c.getImportSource();
                boolean checked = importSource == null || importSource.getImportSourceName().isEmpty() || AppProperties.INSTANCE.isImportSourceEnabled(importSource.getImportSourceName());
                items.get(index).setChecked(checked);
            }
            connectionTableContainer.getConnectionTable().getParent().layout(true, true);
        }

        /**
         * Completion callback for asyncOpenFile, receiving the file name and its contents. Null
         * entries from the parser count as failures; all others are appended. The finally block
         * clears the in-progress flag even when parsing throws.
         */
        protected void _file_import(final String name, final String contents) {
            try {
                int failedImports  = 0;
                int successImports = 0;
                synchronized (manuallyImportedConnections) {
                    final Collection<ConnectionInfo> imports = manager.fromMultiUri(contents);
                    for (ConnectionInfo c : imports) {
                        if (c == null) {
                            failedImports++;
                        } else {
                            manuallyImportedConnections.add(c);
                            successImports++;
                        }
                    }
                    if (successImports > 0) {
                        // syncExec waits for the table refresh, so the flag is cleared only after
                        // the new rows are visible and selected. It also works when this callback
                        // already runs on the UI thread.
                        Display.getDefault().syncExec(()->{
                                updateContents();
                                this.connectionTableContainer.getConnectionTable().setFocus();
                                connectionTableContainer.getTableViewer().setSelection(new StructuredSelection(imports.toArray()));
                        });
                    } else {
                        // Reached when the parser yields nothing or only nulls; the message goes
                        // to the parent shell asynchronously.
                        Display.getDefault().asyncExec(()->{
                            Shell shell;
                            if ((shell = getParentShell()) != null && !shell.isDisposed()) {
                                MessageDialog.openInformation(shell, "Import Connections", "No connections found");
                            }
                        });
                    }
                }
            } finally {
                importingFromFileInProgress.set(false);
            }
        }

        protected void fromFilePressed() {
            // compareAndSet claims the flag atomically, so a second click during a load gets a
            // message instead of starting another read.
            if (!importingFromFileInProgress.compareAndSet(false, true)) {
                MessageDialog.openInformation(getShell(), "Import Connections", "Loading from file is still in progress");
                return;
            }
            if (SwtUtils.asyncOpenFile(getShell(), "Import connections from file...", fileExtensions, fileExtensionNames, (error)->{
                    Logger.error(error, "ImportDialog.fromFilePressed()");
                    importingFromFileInProgress.set(false);
            }, this::_file_import) == null) {
                importingFromFileInProgress.set(false);
            }
        }

        /**
         * Acts on the highlighted rows only, not on every row.
         */
        protected void setCheckedOfSelectedItems(final boolean checked) {
            TableItem[] tis = connectionTableContainer.getConnectionTable().getSelection();
            for (TableItem itm : tis) {
                itm.setChecked(checked);
            }
        }

        protected void toggleCheckOfSelectedItems() {
            TableItem[] tis = connectionTableContainer.getConnectionTable().getSelection();
            for (TableItem itm : tis) {
               itm.setChecked(!itm.getChecked());
            }
        }

        protected void importPressed() {
            // Refused while a file load runs, since the table and currentListInTable may be about
            // to change.
            if (importingFromFileInProgress.get()) {
                MessageDialog.openInformation(getShell(), "Import Connections", "Loading from file is still in progress");
                return;
            }
            final List<TableItem> items = Arrays.asList(connectionTableContainer.getConnectionTable().getItems());
            final List<Integer> selectedIndices = new ArrayList<>();
            items.forEach((i)->{
               if (i.getChecked()) {
                   // indexOf finds the row position of each checked item, which then indexes
                   // currentListInTable.
                   selectedIndices.add(items.indexOf(i));
               }
            });
            final List<ConnectionInfo> checkedConnections = selectedIndices.stream().map(currentListInTable::get).collect(Collectors.toList());
            // An empty table and an empty check set give different messages; in both cases the
            // dialog stays open.
            if (currentListInTable.isEmpty()) {
                MessageDialog.openInformation(getShell(), "Import Connections", "No connections to import");
            } else if (checkedConnections.isEmpty()) {
                MessageDialog.openInformation(getShell(), "Import Connections", "No connections selected");
            } else {
                // Renames the ConnectionInfo objects in place, appending the current date in the
                // default locale's date format. Example: "Prod" becomes "Prod - imported on "
                // followed by that date.
                checkedConnections.forEach((info)->info.setName(MessageFormat.format("{0} - imported on {1,date}", info.getName(), new Date())));
                manager.addConnections(checkedConnections);
                // Disables the source of every connection in the table, unchecked ones included,
                // and then persists the change. This is what makes updateContents leave those
                // connections unchecked in later dialogs.
                currentListInTable.stream().map(ConnectionInfo::getImportSource).filter(Objects::nonNull).map(IExternalImportSource::getImportSourceName).forEach(AppProperties.INSTANCE::disableImportSource);
                AppProperties.INSTANCE.save();
                // JFace's okPressed sets the OK return code and closes, which happens only after a
                // successful import.
                super.okPressed();
            }
        }

        @Override
        protected void okPressed() {
            importPressed();
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Import", true);
            // On the application's first run the cancel button reads "Skip" instead of "Cancel".
            if (AppProperties.INSTANCE.isFirstTime()) {
                createButton(parent, IDialogConstants.CANCEL_ID, "Skip", false);
            } else {
                createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
            }
        }
    }
}
