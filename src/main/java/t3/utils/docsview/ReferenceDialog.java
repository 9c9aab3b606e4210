/*
 * Shows a reference ID and lets the user pick or type a target database and collection on a
 * connection. The database list is filled from the connection when the dialog area is built.
 * Picking a database refills the collection list from that database. When Go to is pressed, the
 * two combo texts are copied into the default fields, and the getters return those after the
 * dialog closes. On Cancel, the getters return the values passed to the constructor.
 */
package t3.utils.docsview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;

public class ReferenceDialog extends SmartSizeDialogBase {
    protected Connection connection;
    protected String referenceId;
    protected String defaultDatabase;
    protected String defaultCollection;
    private Combo comboDBs;
    private Combo comboCollections;

    /**
     * Create the dialog.
     *
     * @param parentShell
     */
    public ReferenceDialog(Shell parentShell,
                           Connection connection,
                           String referenceId,
                           String defaultDatabase,
                           String defaultCollection) {
        super(parentShell);
        this.connection = connection;
        this.referenceId = referenceId;
        this.defaultDatabase = defaultDatabase;
        this.defaultCollection = defaultCollection;

        setShellText("Follow Reference");
    }

    /**
     * Create contents of the dialog.
     *
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite)super.createDialogArea(parent);
        // The 450 width hint sets the container's preferred width, while -1 leaves the height to
        // the content.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(450, -1).grab(true, true).create());

        Label lblRefId = new Label(container, SWT.NONE);
        lblRefId.setText("Reference ID:");

        Label lblRefIdValue = new Label(container, SWT.NONE);
        lblRefIdValue.setText(referenceId);
        
        Label lblDatabase = new Label(container, SWT.NONE);
        lblDatabase.setText("Select target database:");

        comboDBs = new Combo(container, SWT.DROP_DOWN);
        comboDBs.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        // The text is set before any item is added, and the combo is an editable DROP_DOWN, so the
        // default database need not appear among the listed names.
        comboDBs.setText(defaultDatabase);
        for(String database : connection.getDatabaseNames()) {
            comboDBs.add(database);
        }

        // This fires when a name is picked from the list, not while a name is typed, so a typed
        // database leaves the collection list unchanged. comboCollections is read only when the
        // event runs, by which time it has been created below.
        comboDBs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                comboCollections.removeAll();

                for(String collectionName : connection.getCollectionNames(comboDBs.getText(), false, null)) {
                    comboCollections.add(collectionName);
                }
            }
        });
        
        Label lblCollection = new Label(container, SWT.NONE);
        lblCollection.setText("Select target collection where the ID is defined:");

        comboCollections = new Combo(container, SWT.DROP_DOWN);
        comboCollections.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        comboCollections.setText(defaultCollection);
        // The initial fill uses the default database text set above, so the collection list
        // matches the preselected database.
        for(String collectionName : connection.getCollectionNames(comboDBs.getText(), false, null)) {
            comboCollections.add(collectionName);
        }

        return container;
    }

    /**
     * Create contents of the button bar.
     *
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Go to", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // The texts are captured before super.okPressed closes the dialog and its combos, so
        // getDatabase and getCollection still return them afterwards.
        defaultDatabase = comboDBs.getText();
        defaultCollection = comboCollections.getText();

        super.okPressed();
    }

    public String getDatabase() { return defaultDatabase; }
    public String getCollection() { return defaultCollection; }

}
