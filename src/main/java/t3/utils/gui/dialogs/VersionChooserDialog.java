/*
 * Dialog that asks for the server version when it could not be detected, offering a fixed
 * read-only list. The combo and label are built in createDialogArea, the label text is set later
 * by the base class through updateContents, and okPressed turns the chosen entry into a three-part
 * version string that getVersion returns.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.Components;
import t3.utils.swt.DpiGridDataFactory;

public class VersionChooserDialog extends SmartSizeDialogBase {

    private Label lblText;
    /**
     * Order matters: the default selection below is picked by index.
     */
    private static final String[] versions = { "2.4", "2.6", "3.0", "3.2" };
    private Combo comboVersions;
    private String selectedVersion = "";

    /**
     * Creates this dialog
     * 
     * @param parentShell
     *            The parent shell
     * @param title
     *            The window title
     */
    public VersionChooserDialog(Shell parentShell, String title) {
        super(parentShell);
        setShellText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Width and height hints of 500 by 150 give the wrapping label room, so the shell computed
        // by the base class is not sized by one long text line.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).hint(500, 150).grab(true, true).create());

        lblText = new Label(container, SWT.WRAP);

        lblText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        Composite versionContainer = new Composite(container, SWT.NONE);
        versionContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        versionContainer.setLayout(Components.zeroMarginGridLayout(2));
        Label lblVersion = new Label(versionContainer, SWT.NONE);
        lblVersion.setText("MongoDB Version:");
        comboVersions = new Combo(versionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboVersions.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        for (String v : versions) {
            comboVersions.add(v);
        }
        // Index 2 preselects "3.0".
        comboVersions.select(2);

        return container;
    }

    @Override
    protected void updateContents() {
        lblText.setText("We could not determine the version of the MongoDB server you are connected to.\nPlease select your server version.");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Add the buttons then.
        createButton(parent, IDialogConstants.OK_ID, "Add", true);

        // OK is labelled "Add" and is the default button, though the base class lets Return reach
        // it only together with MOD1.
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // With no selection the dialog stays open; the read-only combo starts with a selection, so
        // this is reached only if that is cleared.
        if (comboVersions.getSelectionIndex() < 0) {
            return;
        }

        // save the version
        selectedVersion = comboVersions.getText() + ".0";

        super.okPressed();
    }

    /**
     * Empty string if OK never completed, such as after Cancel.
     */
    public String getVersion() {
        return selectedVersion;
    }

}
