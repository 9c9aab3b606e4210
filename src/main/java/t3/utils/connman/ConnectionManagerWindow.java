/*
 * Shows the saved connection entries in a table and lets the user connect to, create, edit,
 * delete, clone, reorder, import and export them, forwarding each action to the GUIActionHandler.
 * The handler pushes fresh lists back through the setConnectionInfoList overloads. A list that
 * arrives before the widgets exist is only cached, and createContents applies it later. Connecting
 * disables the controls, asks the handler for a Future, waits for it on a daemon thread, then
 * either closes the window with OK or re-enables it on the UI thread. setActionsEnabled is the
 * single place that ties selection-dependent controls to the table's selection count.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.Daemon3TThread;
import t3.utils.OperatingSystem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Because open() blocks, the caller reads getConnection() after open() returns to learn whether a
 * connection was made.
 */
public class ConnectionManagerWindow extends SmartSizeDialogBase {
    
    /**
     * Written by the worker thread in beginConnect and read on the UI thread in the asyncExec
     * callback and by getConnection; stays null until an attempt yields a connection.
     */
    private Connection connection = null;
    
    /**
     * Being static, the flag is shared by every window in the process, so clearing it in create()
     * suppresses the import prompt for all later windows.
     */
    protected static boolean showImportDialogOnStart = AppProperties.INSTANCE.isFirstTime(); // Remember to only check this once - should only be done on first window open.
    
    /**
     * Receives every user action and also resolves a table row index into its ConnectionInfo in
     * beginConnect.
     */
    private final GUIActionHandler manager;

    /**
     * Classpath resource paths for the 24x24 toolbar icons, loaded through ImageSource.
     */
    public static final String IR_NEWCONN      = "/t3/utils/fc/connman/toolbar/24x24/database_add.png";
    public static final String IR_QUICKCONN    = "/t3/utils/fc/connman/toolbar/24x24/database_lightning.png";
    public static final String IR_EDIT         = "/t3/utils/fc/connman/toolbar/24x24/page_white_edit.png";
    public static final String IR_DELETE       = "/t3/utils/fc/connman/toolbar/24x24/page_white_delete.png";
    public static final String IR_CLONE        = "/t3/utils/fc/connman/toolbar/24x24/page_white_copy.png";
    public static final String IR_IMPORT       = "/t3/utils/fc/connman/toolbar/24x24/import_connections.png";
    public static final String IR_EXPORT       = "/t3/utils/fc/connman/toolbar/24x24/export_connections.png";

    /**
     * Classpath resource paths for the 16x16 context-menu icons.
     */
    public static final String IR_EDIT_SMALL     = "/t3/utils/fc/connman/menu/16x16/page_white_edit.png";
    public static final String IR_DELETE_SMALL   = "/t3/utils/fc/connman/menu/16x16/page_white_delete.png";
    public static final String IR_CLONE_SMALL    = "/t3/utils/fc/connman/menu/16x16/page_white_copy.png";
    public static final String IR_QUICKCONN_SMALL = "/t3/utils/fc/connman/menu/16x16/mini_connect.png";

    private Button btnShowOnStartup;
    private TableViewer tv;
    private Table connectionTable;
    private ToolItem newConn;
    private ToolItem editConn;
    private ToolItem removeConn;
    private ToolItem cloneConn;
    private ToolItem tiImport;
    private ToolItem tiExport;
    private MenuItem miConnect;
    private MenuItem miEdit;
    private MenuItem miRemove;
    private MenuItem miClone;
    private MenuItem miToURI;
    private MenuItem miExport;
    /**
     * The last list handed in by the handler. Table row indexes are used directly as indexes into
     * it in beginEditConnection, so it must match the rows shown. It is null until the first list
     * arrives.
     */
    private ArrayList<ConnectionInfo> connectionInfoListCache = null;

    public ConnectionManagerWindow(Shell parent, GUIActionHandler manager) {
        super(parent);

        // Blocking open lets callers read the result right after the dialog closes, and
        // APPLICATION_MODAL keeps the user in this window until it closes.
        setBlockOnOpen(true);
        setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
        
        setShellText("Connection Manager");
        this.manager = manager;
        
        setRememberSizePos("ConnectionManagerWindow_");
    }
    
    @Override
    public void create() {
    
        // super.create() must run first so that getShell() exists as the parent for the import
        // dialog.
        super.create();
        
        if(showImportDialogOnStart) {
            // The flag is cleared before the dialog opens, so the prompt appears at most once even
            // if another window is created while it is showing.
            showImportDialogOnStart = false;

            ConnectionInfoIO.ImportDialog dlg = new ConnectionInfoIO.ImportDialog(getShell(), manager);
            // Unlike the toolbar Import action, this startup prompt only opens when
            // hasExternalImports() reports something to import.
            if(dlg.hasExternalImports()) {
                dlg.open();
            }
       }
    }
    @Override
    protected Control createContents(Composite parent) {
        // In JFace, super.createContents builds the dialog area and the button bar, so tv,
        // connectionTable and the OK button all exist after this call.
        final Composite contents = (Composite) super.createContents(parent);
        // A list delivered before the widgets were built was only cached by setConnectionInfoList;
        // it is applied here, and the first row is selected when the list is not empty.
        if(null != connectionInfoListCache) {
            tv.setInput(connectionInfoListCache);
            if(connectionInfoListCache.size() > 0) {
                connectionTable.setSelection(0);
            }
        }
        // Enables only what the current selection allows; with no rows, every selection-dependent
        // control stays disabled.
        setActionsEnabled(true);
        if(connectionTable.getSelectionCount() > 0) {
            connectionTable.setFocus();
        }
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        // The preferred size hint is 640x300. Zero margins and spacing let the toolbar and table
        // sit flush against the window edges.
        container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(640, 300).create());
        container.setLayout(DpiGridLayoutFactory.fillDefaults().margins(0,0).spacing(0, 0).create());

        ToolBar toolBar = getShell().getToolBar();
        // getToolBar() returns null when the shell has no native toolbar; in that case one is
        // created as the first row of the container.
        if( toolBar == null ) {
            toolBar = new ToolBar(container,SWT.FLAT | SWT.RIGHT);
        }
        toolBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true, false).create());

        newConn = new ToolItem(toolBar, SWT.PUSH);
        newConn.setText("&New Connection");
        newConn.setImage(ImageSource.getImage(IR_NEWCONN));
        newConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                manager.createNewConnection();
            }
        });
        
        new ToolItem(toolBar, SWT.SEPARATOR);

        editConn = new ToolItem(toolBar, SWT.PUSH);
        // On Linux the label is shown only as a tooltip; elsewhere it is the item text with an Alt
        // mnemonic. Edit, Delete and Clone start disabled until a row is selected.
        if(OperatingSystem.isLinux()) { editConn.setToolTipText("Edit");} else {editConn.setText("&Edit");}
        editConn.setImage(ImageSource.getImage(IR_EDIT));
        editConn.setEnabled(false);
        editConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginEditConnection();
            }
        });
        
        removeConn = new ToolItem(toolBar, SWT.PUSH);
        if(OperatingSystem.isLinux()) { removeConn.setToolTipText("Delete");} else {removeConn.setText("&Delete");}
        removeConn.setImage(ImageSource.getImage(IR_DELETE));
        removeConn.setEnabled(false);
        removeConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginRemoveConnections();
            }
        });
        
        cloneConn = new ToolItem(toolBar, SWT.PUSH);
        if(OperatingSystem.isLinux()) { cloneConn.setToolTipText("&Clone");} else {cloneConn.setText("&Clone");}
        cloneConn.setImage(ImageSource.getImage(IR_CLONE)); 
        cloneConn.setEnabled(false);
        cloneConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginCloneConnection();
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);

        // Import has no selection requirement and setActionsEnabled never changes it. Export
        // starts enabled but is later tied to the selection count.
        tiImport = new ToolItem(toolBar, SWT.PUSH);
        tiImport.setText("Import");
        tiImport.setImage(ImageSource.getImage(IR_IMPORT));
        tiImport.setEnabled(true);
        tiImport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginImport();
            }
        });
        tiExport = new ToolItem(toolBar, SWT.PUSH);
        tiExport.setText("Export");
        tiExport.setImage(ImageSource.getImage(IR_EXPORT));
        tiExport.setEnabled(true);
        tiExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginExport();
            }
        });

        final Composite tablePanel = new Composite(container, SWT.NONE);
        tablePanel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true, true).create());

        final ConnectionTableContainer connectionTableContainer = new ConnectionTableContainer(tablePanel);
        connectionTable = connectionTableContainer.getConnectionTable();
        connectionTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only a non-empty selection triggers a refresh, so an event that leaves nothing
                // selected does not change the controls here.
                if(connectionTable.getSelectionCount() > 0) {
                    setActionsEnabled(true);
                }
            }
        });
        connectionTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                // Double-clicking connects to the selected row; beginConnect returns early when no
                // row is selected.
                beginConnect();
            }
        });
        connectionTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter connects. Delete and Backspace both go to the confirmed removal of every
                // selected row.
                if(e.keyCode == SWT.CR) {
                    beginConnect();
                } else if(e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
                    beginRemoveConnections();
                }
            }
        });
        tv = connectionTableContainer.getTableViewer();

        // The drag payload is only the entry's UUID as plain text; the drop side turns it back
        // into an id for the handler.
        Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};

        // DROP_MOVE only, so drag and drop serves purely to reorder rows within this table.
        tv.addDragSupport(DND.DROP_MOVE, transferTypes, new DragSourceAdapter() {

            @Override
            public void dragSetData(DragSourceEvent event) {

                IStructuredSelection selection = (IStructuredSelection) tv.getSelection();
                // With zero or several rows selected, no data is set for the drag.
                if(selection.size() != 1) {
                    return;
                }
                final ConnectionInfo connectionInfo = (ConnectionInfo) selection.getFirstElement();

                if (TextTransfer.getInstance().isSupportedType(event.dataType) ) {
                    event.data = connectionInfo.getId().toString();
                }
            }
        });
        tv.addDropSupport(DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tv) {

            // The row under the cursor and the drop position are captured in drop(), because
            // performDrop only receives the transferred data.
            private ConnectionInfo targetInfo = null;
            private int targetLocation = -1;

            @Override
            public void drop(DropTargetEvent event) {
                 // determineTarget and determineLocation must be read before super.drop, since
                 // super.drop is what calls performDrop.
                 Object target = determineTarget(event);
                 if(target != null && target instanceof ConnectionInfo) {
                     targetLocation = determineLocation(event);
                     targetInfo = (ConnectionInfo) target;
                 }
                super.drop(event);
            }

            @Override
            public boolean performDrop(Object data) {

                if(targetInfo != null && data != null && data instanceof String) {
                    // LOCATION_NONE means the cursor was not positioned relative to a row, so the
                    // move is refused.
                    if(targetLocation == LOCATION_NONE) { return false; }
                    UUID connectionId = null;
                    try {
                        // Text that is not a UUID, such as text dragged in from another
                        // application, is logged and the drop is rejected.
                        connectionId = UUID.fromString(data.toString());
                    } catch (IllegalArgumentException iae) {
                        Logger.error(iae);
                        return false;
                    }
                    // The last argument is true when the drop lands on or after the target row and
                    // false when it lands before it. For example, dropping row C near the bottom
                    // edge of row A gives LOCATION_AFTER, so the value is true.
                    manager.shuffle(targetInfo, connectionId, (targetLocation == LOCATION_AFTER) || (targetLocation == LOCATION_ON));
                    return true;
                }
                return false;
            }

            @Override
            public boolean validateDrop(Object target, int operation, TransferData transferType) {

                // Any drop over a row is accepted; empty space below the rows gives a null target
                // and is refused.
                if(target == null) { 
                    return false; 
                } else {
                    return true;
                }
            }
        });

        // All context-menu entries start disabled until setActionsEnabled sets them from the
        // selection. miConnect is the default item, which the platform shows emphasized.
        final Menu menu = new Menu(connectionTable);
        miConnect = new MenuItem(menu, SWT.PUSH);
        new MenuItem(menu, SWT.SEPARATOR);
        miEdit = new MenuItem(menu, SWT.PUSH);
        miRemove = new MenuItem(menu, SWT.PUSH);
        miClone = new MenuItem(menu, SWT.PUSH);
        new MenuItem(menu, SWT.SEPARATOR);
        miToURI = new MenuItem(menu, SWT.PUSH);
        miExport = new MenuItem(menu, SWT.PUSH);

        miConnect.setText("&Connect");
        miEdit.setText("&Edit...");
        miRemove.setText("&Delete...    ");
        miClone.setText("&Clone...");
        miToURI.setText("&To URI...");
        miExport.setText("&Export...");
        
        miConnect.setImage(ImageSource.getImage(IR_QUICKCONN_SMALL));
        miEdit.setImage(ImageSource.getImage(IR_EDIT_SMALL));
        miRemove.setImage(ImageSource.getImage(IR_DELETE_SMALL));
        miClone.setImage(ImageSource.getImage(IR_CLONE_SMALL));

        miConnect.setEnabled(false);
        miEdit.setEnabled(false);
        miRemove.setEnabled(false);
        miClone.setEnabled(false);
        miToURI.setEnabled(false);
        miExport.setEnabled(false);

        menu.setDefaultItem(miConnect);
        miConnect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginConnect();
            }
        });
        miEdit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginEditConnection();
            }
        });
        miRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginRemoveConnections();
            }
        });
        miClone.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginCloneConnection();
            }
        });
        miToURI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) tv.getSelection();
                // To URI acts only when exactly one row is selected, and it hands that entry and
                // the handler to a ToUriDialog.
                if(selection.size() == 1) {
                    ToUriDialog dialog = new ToUriDialog(getShell());
                    dialog.setConnectionInfo((ConnectionInfo)selection.getFirstElement());
                    dialog.setManager(manager);
                    dialog.setShellText("Export URI");
                    dialog.open();
                }
            }
        });
        miExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginExport();
            }
        });

        connectionTable.setMenu(menu);

        return container;
    }
    
    private void beginEditConnection() {

        // The table's selection index is used as an index into connectionInfoListCache, so the
        // cache order must match the table rows. With no selection, the controls are disabled and
        // nothing is edited.
        final int index = connectionTable.getSelectionIndex();
        if(index < 0) {
            setActionsEnabled(false);
            return;
        }
        manager.editConnection(connectionInfoListCache.get(index).getId());
    }
    
    private void beginRemoveConnections() {
        // Every selected row is removed after a single confirmation.
        final List<ConnectionInfo> infos = ((IStructuredSelection) tv.getSelection()).toList();

        String confirmMessage;
        // One row gets a detailed message with its name, short form and auth string. Any other
        // count gets a message with the number; for example, three rows give "delete 3
        // connections". With an empty selection the count is 0, and confirming removes nothing.
        if(infos.size() == 1) {
            confirmMessage = String.format("You are about to permanently delete:%n[\"%s\" %s %s] %n%nAre you sure?", infos.get(0).getName(), infos.get(0).toShortString(), infos.get(0).toAuthString());
        } else {
            confirmMessage = String.format("You are about to permanently delete %d connections.%n%nAre you sure?", infos.size());
        }
        final boolean confirmed = MessageDialog.openConfirm(getShell(), "Are you sure?", confirmMessage);

        if(confirmed) {
            // Each entry is removed by id in its own handler call.
            infos.forEach(connection -> manager.removeConnection(connection.getId()));
        }
    }
    
    private void beginCloneConnection() {

        IStructuredSelection selection = (IStructuredSelection) tv.getSelection();
        // Cloning needs exactly one selected row; otherwise the call does nothing.
        if(selection.size() != 1) {
            return;
        }

        ConnectionInfo connectionInfo = (ConnectionInfo) selection.getFirstElement();
        manager.cloneConnection(connectionInfo.getId());
    }

    private void beginImport() {

        // Opens the import dialog unconditionally, unlike the startup prompt in create().
        ConnectionInfoIO.ImportDialog dlg = new ConnectionInfoIO.ImportDialog(getShell(), manager);
        dlg.open();
    }
    
    private void beginExport() {

        IStructuredSelection selection = (IStructuredSelection) tv.getSelection();
        // The whole current selection is handed to the export dialog, so several entries can be
        // exported together.
        List<ConnectionInfo> selectedCIs = selection.toList();
        ConnectionInfoIO.ExportDialog dialog = new ConnectionInfoIO.ExportDialog(getShell(), manager);
        dialog.addConnectionInfo(selectedCIs);
        dialog.open();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The show-on-startup checkbox is added only for the DM tool, to the left of the Connect
        // and Close buttons.
        if( App.getCurrentTool().equals(App.T3Tools.DM) ) {
            createShowOnStartupButton(parent);
        }
        // OK is relabelled Connect and made the default button. It stays disabled until
        // setActionsEnabled finds exactly one row selected.
        createButton(parent, OK, "Connect", true);
        getButton(OK).setEnabled(false);
        createButton(parent, CANCEL, "Close", false);
    }

    private void createShowOnStartupButton(Composite parent) {
        // The button bar stretches across the width so the spacer below can push the buttons to
        // the right.
        parent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        btnShowOnStartup = new Button(parent, SWT.CHECK);
        btnShowOnStartup.setLayoutData(DpiGridDataFactory.fillDefaults().create());
        btnShowOnStartup.setText("Show on startup");
        btnShowOnStartup.setSelection(AppProperties.INSTANCE.isShowConnectionManagerOnStartup());
        btnShowOnStartup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The preference is saved immediately on every toggle rather than when the window
                // closes.
                AppProperties.INSTANCE.setShowConnectionManagerOnStartup(btnShowOnStartup.getSelection());
                AppProperties.INSTANCE.save();
            }
        });
        final Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        // JFace's createButton adds a grid column for each button, but widgets created directly do
        // not. The checkbox and spacer therefore need two extra columns; without them the bar
        // would wrap onto a second row.
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns += 2;
        layout.makeColumnsEqualWidth = false;
    }

    @Override
    protected void okPressed() {
        // OK does not close the window directly; it closes only after a connection succeeds in
        // beginConnect.
        beginConnect();
    }

    @Override
    protected void cancelPressed() {

        Logger.debug("Cancel pressed. manager is connection: {0}", manager.isConnecting());

        // While a connection is in progress, Close cancels the attempt and re-enables the
        // controls, keeping the window open. Otherwise it closes the window normally.
        if(manager.isConnecting()) {

            manager.cancelConnect();
            setActionsEnabled(true);
            setConnectActionsEnabled(true);
        }
        else {
            super.cancelPressed();
        }
    }

    private void beginConnect() {

        // The same row index is passed to manager.getConnectionInfo, so the handler's list order
        // must match the table rows.
        int index = connectionTable.getSelectionIndex();
        
        // No row selected: there is nothing to connect to.
        if(index < 0) {
            setActionsEnabled(false);
            return;
        }
        // Every selection-dependent control and New Connection are disabled for the duration of
        // the attempt.
        setActionsEnabled(false);
        setConnectActionsEnabled(false);

        Future<Connection> connectionFuture = null;
        try {

            final ConnectionInfo connectionInfo = manager.getConnectionInfo(index);
            // A new progress dialog is made for each attempt. Its Cancel forwards to
            // manager.cancelConnect, and its close re-enables the controls, but only if this
            // window's shell still exists.
            final ProgressTrackerDialog dlg = getProgressTracker();
            dlg.addCancelListener(manager::cancelConnect);
            dlg.addCloseListener(() -> {
                if(!SwtUtils.isNullOrDisposed(getShell())) {
                    connectionTable.setEnabled(true);
                    setActionsEnabled(true);
                    setConnectActionsEnabled(true);
                }
            });
            dlg.setInfoMessageConnectingTo(connectionInfo);

            // Any exception before the Future is returned is logged and leaves the Future null, so
            // the else branch below re-enables the window.
            connectionFuture = manager.connect(connectionInfo, GUIActionHandler.ConnectionMode.CONNECT, dlg);
        } catch(Exception ex) {
            Logger.error(ex, "Unexpected Exception while attempting to connect.");
        }

        if(connectionFuture != null) {

            Future<Connection> finalFutureConnection = connectionFuture;

            // Wait for the connection off the UI thread, then close or re-enable the window on the UI thread
            Thread worker = new Daemon3TThread(() -> {

                try {

                    // get() blocks until the attempt finishes. The result is stored in the field
                    // before the UI callback reads it.
                    connection = finalFutureConnection.get();
                    // SWT widgets may only be touched on the UI thread, so closing or re-enabling
                    // is queued there with asyncExec.
                    Display.getDefault().asyncExec(() -> {
                        if(connection != null) {
                            // A non-null result sets the return code to OK and closes the window,
                            // and the caller picks the result up through getConnection.
                            setReturnCode(OK);
                            close();
                        }
                        else {
                            // A null result keeps the window open and restores the controls. The
                            // table is re-enabled only if it has not been disposed in the
                            // meantime.
                            setActionsEnabled(true);
                            setConnectActionsEnabled(true);
                            if(!SwtUtils.isNullOrDisposed(connectionTable)) {
                                connectionTable.setEnabled(true);
                            }
                        }
                    });
                    
                } catch (InterruptedException | ExecutionException e) {
                    Logger.error(e);
                }
                
            }, "ConnectionManagerWindow::beginConnect.getConnection");
            worker.start();
        }
        else {
            // No Future was obtained, so the controls are restored at once on the UI thread.
            setActionsEnabled(true);
            setConnectActionsEnabled(true);
            connectionTable.setEnabled(true);
        }
    }

    /**
     * Returns null unless the last connect attempt produced a connection.
     */
    public Connection getConnection() {
        return connection;
    }

    void setSelectedConnections(Collection<ConnectionInfo> collectionInfos) {

        // Replaces the viewer's selection with the given entries, then refreshes the controls to
        // match the new selection count.
        tv.setSelection(new StructuredSelection(collectionInfos.toArray()));
        setActionsEnabled(true);
    }

    void setFocusToTableAndLayout() {

        // layout(true, true) flushes cached sizes and lays out every descendant. Focus moves to
        // the table only if a row is selected.
        connectionTable.getParent().layout(true,true);
        if(connectionTable.getSelectionCount() > 0) {
            connectionTable.setFocus();
        }
    }
    
    void setConnectionInfoList(ArrayList<ConnectionInfo> connectionInfoList, ConnectionInfo connectionInfo) {
        // The list is cached first so that createContents can apply it if the widgets are not
        // built yet.
        connectionInfoListCache = connectionInfoList;
        
        if(tv == null) {
            return;
        }
        
        tv.setInput(connectionInfoList);
        // The given entry is selected by its position in the new list. If it is absent, indexOf
        // returns -1 and SWT's setSelection(-1) leaves no row selected.
        connectionTable.setSelection(connectionInfoListCache.indexOf(connectionInfo));
        setActionsEnabled(true);
    }

    void setConnectionInfoList(ArrayList<ConnectionInfo> connectionInfoList) {
        connectionInfoListCache = connectionInfoList;
        
        if(tv == null) {
            return;
        }

        // The previous row position is kept and clamped to the last row when the list has shrunk.
        // For example, with row 4 selected and a new list of 3 entries, row 2 is selected. An
        // empty list gives -1, so nothing is selected.
        int previousIndex = connectionTable.getSelectionIndex();
        tv.setInput(connectionInfoList);
        if(previousIndex >= connectionInfoListCache.size()) {
            previousIndex = connectionInfoListCache.size() - 1;
        }
        connectionTable.setSelection(previousIndex);
        setActionsEnabled(true);
    }

    void setConnectionInfoList(ArrayList<ConnectionInfo> connectionInfoList, int index) {
        connectionInfoListCache = connectionInfoList;
        
        if(tv == null) {
            return;
        }

        int previousIndex = connectionTable.getSelectionIndex();
        tv.setInput(connectionInfoList);
        // Only an index above zero is used directly; zero or less falls back to keeping the
        // previous row, clamped as in the overload above.
        if(index > 0) {
            connectionTable.setSelection(index);
        } else {
            if(previousIndex >= connectionInfoListCache.size()) {
                previousIndex = connectionInfoListCache.size() - 1;
            }
            connectionTable.setSelection(previousIndex);
        }
        setActionsEnabled(true);
    }
    
    void setActionsEnabled(boolean enabled) {

        // Returns early once the shell is gone, since progress-dialog and async callbacks can run
        // after the window has closed.
        if(SwtUtils.isNullOrDisposed(getShell())) { return; }
        // Passing false disables everything listed here. Passing true enables Edit, Clone,
        // Connect, To URI and OK only for exactly one selected row, and Delete and Export for one
        // or more. For example, with two rows selected, Delete and Export are enabled and the rest
        // stay disabled.
        final boolean singleEnabled = enabled && connectionTable.getSelectionCount() == 1;
        final boolean atLeastOneEnabled = enabled && connectionTable.getSelectionCount() >= 1;

        editConn.setEnabled(singleEnabled);
        removeConn.setEnabled(atLeastOneEnabled);
        cloneConn.setEnabled(singleEnabled);
        tiExport.setEnabled(atLeastOneEnabled);
        getButton(OK).setEnabled(singleEnabled);
        miClone.setEnabled(singleEnabled);
        miRemove.setEnabled(atLeastOneEnabled);
        miEdit.setEnabled(singleEnabled);
        miConnect.setEnabled(singleEnabled);
        miToURI.setEnabled(singleEnabled);
        miExport.setEnabled(atLeastOneEnabled);
    }

    /**
     * Toggles only New Connection, which beginConnect disables alongside the other actions while
     * an attempt runs.
     */
    void setConnectActionsEnabled(boolean enabled) {

        if(SwtUtils.isNullOrDisposed(getShell())) { return; }
        newConn.setEnabled(enabled);
    }

    /**
     * Creates a new progress dialog parented to this shell on each call; subclasses can override
     * it to provide a different tracker.
     */
    protected ProgressTrackerDialog getProgressTracker() {
        return new ProgressTrackerDialog(getShell());

    }
    
}
