/*
 * Shows a modal dialog for exporting database collections to JSON files, one file per collection,
 * in a chosen folder. The collection list starts as a disabled "Loading..." placeholder.
 * updateContents fills it from the constructor's list, or updateSelectedCollections fills it later
 * from any thread, and both also enable the list and its toolbar. The Export button is enabled
 * only while the target path text is non-blank and the list is enabled and non-empty. The add,
 * remove, Delete-key, path-edit and folder-chooser handlers each re-check this. On Export,
 * okPressed copies the list, checks or creates the folder, confirms overwrites and then closes,
 * after which callers read the chosen format, folder and collections through the getters.
 */
package t3.utils.export;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ExportCollectionsDialog extends SmartSizeDialogBase {

    /**
     * Kept in step with formatList's selection. It is read by showFormatDescription and returned
     * by getExportFormat.
     */
    private ExportFormat currExportFormat;
    /**
     * Null until okPressed runs; after a completed Export it holds the checked, existing target
     * folder.
     */
    private File targetDirectory;

    protected Composite containerLeftCol,containerRightCol;
    protected Composite containerFileSelection = null;
    protected Combo formatList;
    protected Document schemaDoc = new Document();

    private Connection sourceConnection;
    private String sourceDatabase;
    /**
     * Replaced by the list's actual items when Export is pressed, so the getter then reflects user
     * additions and removals.
     */
    private List<String> selectedCollections;

    private Label lblSrcInfo;
    private Text txtTargetFile;
    private org.eclipse.swt.widgets.List listCollections = null;
    private Label lblFormatDescr;
    private ToolBar toolBar;

    public ExportCollectionsDialog(Shell parentShell, Connection sourceConnection, String sourceDatabase, List<String> collections) {
        super(parentShell);
        setBlockOnOpen(true);
        setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL  | SWT.TITLE | SWT.RESIZE);
        setShellText("Export Collections");
        this.sourceConnection = sourceConnection;
        this.sourceDatabase = sourceDatabase;
        this.selectedCollections = collections;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Export", true);
        // Export starts disabled because the list is only a placeholder and the path is empty at
        // this point.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(800,350).create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).spacing(10, 10).margins(10,10).create());

        containerLeftCol = new Composite(container,SWT.NONE);
        containerLeftCol.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());
        containerLeftCol.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

        Label lblInfoSource = new Label(containerLeftCol, SWT.NONE);
        lblInfoSource.setText("Export Source Collections");
        lblInfoSource.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(false, false).create());

        Label lblSeparatorLeft = new Label(containerLeftCol, SWT.SEPARATOR | SWT.HORIZONTAL);
        lblSeparatorLeft.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(false, false).create());

        Label lblSource = new Label(containerLeftCol, SWT.NONE);
        lblSource.setText("Database: ");
        lblSource.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        lblSrcInfo = new Label(containerLeftCol, SWT.NONE);
        lblSrcInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        Composite listContainer = new Composite(containerLeftCol, SWT.NONE);
        listContainer.setLayout(Components.zeroMarginGridLayout(1));
        listContainer.setLayoutData(DpiGridDataFactory.fillDefaults().span(2,1).grab(true, true).create());

        toolBar = new ToolBar(listContainer, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        // Disabled until real collection names arrive, so the placeholder cannot be edited.
        toolBar.setEnabled(false);

        ToolItem tbitAdd = new ToolItem(toolBar, SWT.PUSH);
        tbitAdd.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
        tbitAdd.setToolTipText("Add collection manually");
        tbitAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                InputDialog dlg = new InputDialog(getShell(), "Add Collection", "Enter Collection Name:", null , null);
                if (dlg.open() != Window.OK) {
                    return;
                }
                String collectionName = dlg.getValue();
                // A cancelled or empty entry leaves the list unchanged. A name already present is
                // added again as a second entry.
                if (Strings.isNullOrEmpty(collectionName)) {
                    return;
                }
                listCollections.add(collectionName);
                getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
            }
        });

        ToolItem tbitRemove = new ToolItem(toolBar, SWT.PUSH);
        tbitRemove.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
        tbitRemove.setToolTipText("Remove selected collections");
        tbitRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removes every selected index in one call; with nothing selected the list is
                // unchanged.
                listCollections.remove(listCollections.getSelectionIndices());
                getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
            }
        });

        listCollections = new org.eclipse.swt.widgets.List(listContainer,SWT.V_SCROLL | SWT.MULTI | SWT.H_SCROLL | SWT.BORDER);
        listCollections.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        // The placeholder never counts as a collection, because hasSourceCollections returns false
        // while the list is disabled.
        listCollections.add("Loading...");
        listCollections.setEnabled(false);
        listCollections.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL) {
                    // Clearing doit stops any further default handling of the Delete key once the
                    // selected names are removed.
                    e.doit = false;
                    listCollections.remove(listCollections.getSelectionIndices());
                    getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
                }
            }
        });

        // RIGHT COLUMN
        containerRightCol = new Composite(container,SWT.NONE);
        containerRightCol.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());
        containerRightCol.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

        Label lblInfoTarget = new Label(containerRightCol, SWT.NONE);
        lblInfoTarget.setText("Export Target");
        lblInfoTarget.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(false, false).create());

        Label lblSeparatorRight = new Label(containerRightCol, SWT.SEPARATOR | SWT.HORIZONTAL);
        lblSeparatorRight.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(false, false).create());

        Label lblFile = new Label(containerRightCol, SWT.NONE);
        lblFile.setText("Target Folder: ");
        lblFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).create());
        containerFileSelection = new Composite(containerRightCol,SWT.NONE);
        containerFileSelection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        containerFileSelection.setLayout(Components.zeroMarginGridLayout(2));
        txtTargetFile = new Text(containerFileSelection,SWT.BORDER);
        txtTargetFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        txtTargetFile.addModifyListener(new ModifyListener() {
            @Override public void modifyText(ModifyEvent e) {
                getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
            }
        });
        txtTargetFile.setFocus();
        ToolBar chooseFile = new ToolBar(containerFileSelection,SWT.FLAT);
        chooseFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());
        ToolItem itm = new ToolItem(chooseFile,SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clicking the chooser item does nothing while the item's data is the string
                // "exited".
                if("exited".equals(e.widget.getData())) {
                    return;
                }
                try {
                    DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
                    directoryDialog.setText("Select Target Folder");
                    String selected = directoryDialog.open();
                    if(null != selected) {
                        txtTargetFile.setText(selected);
                        txtTargetFile.setFocus();
                        // Puts the caret after the chosen path so the user can keep typing at its
                        // end.
                        txtTargetFile.setSelection(selected.length());
                        getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
                    }
                } catch(Throwable t) {
                    MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");
                }
            }
        });

        // File format
        Label lblFormat = new Label(containerRightCol, SWT.NONE);
        lblFormat.setText("Format: ");
        lblFormat.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        formatList = new Combo(containerRightCol,SWT.DROP_DOWN | SWT.READ_ONLY);
        formatList.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        formatList.add("JSON - mongo shell / 3T MongoChef");
        formatList.add("JSON - mongoexport");
        formatList.select(0);
        formatList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int selIndex = formatList.getSelectionIndex();
                // Index 0 and 1 follow the order the items were added. Any other index keeps the
                // previous format.
                switch (selIndex) {
                    case 0: currExportFormat = ExportFormat.JSON_MONGO_SHELL; break;
                    case 1: currExportFormat = ExportFormat.JSON_MONGOEXPORT; break;
                }
                showFormatDescription();
            }
        });
        // Set explicitly because select(0) above does not fire the selection listener, so
        // currExportFormat must be made to match item 0 here.
        currExportFormat = ExportFormat.JSON_MONGO_SHELL;

        lblFormatDescr = new Label(containerRightCol, SWT.WRAP);
        lblFormatDescr.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());

        return container;
    }

    /**
     * Keeps the enabled check first so the disabled "Loading..." placeholder is not counted as a
     * collection.
     */
    private boolean hasSourceCollections() {
        if(!listCollections.getEnabled()) return false;
        return listCollections.getItemCount() > 0;
    }

    @Override
    protected void updateContents() {
        // An empty initial list leaves the placeholder in place and keeps the list and toolbar
        // disabled until updateSelectedCollections supplies names.
        if(selectedCollections.size() > 0) {
            listCollections.removeAll();
            for (String collection : selectedCollections) {
                listCollections.add(collection);
            }

            String srcConnectionInfo;
            // The short connection string is used only when connection info is present; otherwise
            // the label reads like "mydb @ " with nothing after the at sign.
            if (sourceConnection.getConnectionInfo() != null) {
                srcConnectionInfo = sourceConnection.getShortString();
            } else {
                srcConnectionInfo = "";
            }
            lblSrcInfo.setText(sourceDatabase + " @ " + srcConnectionInfo);
            listCollections.setEnabled(true);
            toolBar.setEnabled(true);
        }
        // Runs in both cases so the description always matches the preselected format.
        showFormatDescription();
    }

    private void showFormatDescription() {
        // Every format gets this first sentence; the known formats then add their own paragraph.
        String text = "Each collection will be exported to a .json file of the same name in the target folder.";
        if(currExportFormat == ExportFormat.JSON_MONGO_SHELL) {
            text +=  "\n\nThis produces the rich, type-conserving JSON format that the MongoDB shell uses." +
                     "\nYou can paste this format directly into the shell (Note: the shell currently cannot insert code-with-scope values. Until this changes, we mark such values with a place-holder CodeWScope() function)." +
                     "\nThis format is lossless for imports into 3T MongoChef.";
        } else if(currExportFormat == ExportFormat.JSON_MONGOEXPORT) {
            text +=	 "\n\nThis produces the JSON format that the mongoexport tool generates." +
                     "\nNote that this format is not completely type-preserving. E.g. complex types like code or symbols will be converted to simple string values.";
        }
        lblFormatDescr.setText(text);
    }

    public ExportFormat getExportFormat()
    {
        return currExportFormat;
    }

    public File getTargetFolder()
    {
        return targetDirectory;
    }

    @Override
    protected void okPressed() {
        // A new list is built from the widget's items, so the list passed to the constructor is
        // not changed. This happens before validation, so an aborted Export still updates
        // getSelectedCollections.
        selectedCollections = new ArrayList<>();
        for(String collection : listCollections.getItems()) {
            selectedCollections.add(collection);
        }

        try {
            // The text is taken as typed, so a relative path is resolved against the process's
            // working directory, which getAbsolutePath shows in the messages.
            targetDirectory = new File(txtTargetFile.getText());
            if (targetDirectory.exists()) {
                if(!targetDirectory.isDirectory()) {
                    MessageDialog.openWarning(getShell(), "Target Folder", targetDirectory.getAbsolutePath() + "\nis not a folder.");
                    // Each early return keeps the dialog open so the user can correct the path.
                    return;
                }
            } else {
                boolean create = MessageDialog.openQuestion(getShell(), "Target Folder", targetDirectory.getAbsolutePath() + "\ndoes not exist.\n\nDo you want to create this folder?");
                if (!create) {
                    return;
                }
                // mkdirs also creates missing parent folders and returns false when creation
                // fails.
                boolean success = targetDirectory.mkdirs();
                if (!success) {
                    MessageDialog.openError(getShell(), "Create Target Folder", "Could not create target folder\n" + targetDirectory.getAbsolutePath());
                    return;
                }
            }

            // For collections "users" and "orders" with users.json already present, the count is
            // 1. The dialog then offers "Overwrite" instead of "Overwrite All" and reads "1 file".
            int nNameClashes = checkNameClashes(targetDirectory);
            if (nNameClashes > 0) {
                MessageDialog dlg = new MessageDialog(getShell(), "Target Files", null,
                                                      "The target folder " + targetDirectory.getAbsolutePath() + "\nalready contains " + nNameClashes + StringHelpers.pluralise(" file", nNameClashes) +
                                                      " with the same name as your selected collections.",
                                                      MessageDialog.CONFIRM, new String[]{ (nNameClashes > 1) ? "Overwrite All" : "Overwrite", "Cancel" }, 0);
                int res = dlg.open();
                // The overwrite button is at index 0, which equals Window.OK, so only that button
                // lets the export go on. Any other result keeps the dialog open.
                if (res != Window.OK) {
                    return;
                }
            }
        } catch(Throwable t) {
            MessageDialog.openError(getShell(), "Target Folder", "Could not access target folder:\n\n"+t.getMessage());
            return;
        }

        // Reached only when the folder exists and every clash is confirmed; only then does the
        // dialog close with the OK code.
        super.okPressed();
    }

    /**
     * Counts selected collections whose "<name>.json" file already exists in the folder. Duplicate
     * names in the list are each counted.
     */
    private int checkNameClashes(File targetDir) {
        int nClashes = 0;
        for(String collection : selectedCollections) {
            if (new File(targetDir, collection+".json").exists()) {
                nClashes++;
            }
        }
        return nClashes;
    }

    public List<String> getSelectedCollections() {
        return selectedCollections;
    }

    /**
     * May be called from a non-UI thread. The field is assigned at once, while widget updates are
     * posted to the display thread through asyncExec.
     */
    public void updateSelectedCollections(final List<String> collections) {
        selectedCollections = collections;
        final Shell shell = getShell();
        if (shell != null && ! shell.isDisposed()) {
            shell.getDisplay().asyncExec(() -> {
                // Rechecked inside the runnable because the shell can close, or the list may not
                // be built yet, between posting and running.
                if (! shell.isDisposed() && listCollections != null && ! listCollections.isDisposed()) {
                    listCollections.removeAll();
                    for (String collection : selectedCollections) {
                        listCollections.add(collection);
                    }
                    listCollections.setEnabled(true);
                    toolBar.setEnabled(true);
                    // Re-evaluates Export now that the list is enabled; it still needs a non-blank
                    // path and at least one name.
                    getButton(IDialogConstants.OK_ID).setEnabled(!txtTargetFile.getText().trim().isEmpty() && hasSourceCollections());
                } else {
                    Logger.debug("Export collections dialog disposed in the meantime or not yet constructed");
                }
            });
        } else {
            Logger.debug("Export collections dialog already disposed or not yet constructed");
        }
    }
}
