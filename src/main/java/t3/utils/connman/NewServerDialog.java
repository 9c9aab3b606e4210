/*
 * Dialog that asks for a server host name and port and returns them as a DBServerDescription:
 * setInitialValue seeds the two fields, updateContents copies them into the text boxes, okPressed
 * reads the boxes back, and getValue builds a fresh description from whatever the fields then
 * hold.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class NewServerDialog extends SmartSizeDialogBase {

    protected NewServerDialog(Shell parentShell) {
        super(parentShell);
    }

    private String serverAddress = "";
    /**
     * Defaults to 27017, MongoDB's standard port, until setInitialValue or an accepted OK replaces
     * it.
     */
    private int serverPort = 27017;

    public void setInitialValue(DBServerDescription server) {
        this.serverAddress = server.getHost();
        this.serverPort = server.getPort();
    }

    /**
     * A port that Integer.parseInt rejects, e.g. "27a17" or an empty box, shows an error and
     * returns before super.okPressed, so the dialog stays open for correction. The address is read
     * first and is already stored at that point.
     */
    @Override
    protected void okPressed() {
        //fetch values from UI
        this.serverAddress = txtServer.getText();
        try {
            this.serverPort = Integer.parseInt(txtPort.getText());
        } catch (NumberFormatException nfe) {
            MessageDialog.openError(getShell(), "Error", "Failed to read the port number.\n" + nfe.getMessage());
            return;
        }
        super.okPressed();
    }

    /**
     * Builds a new object on each call; after Cancel it holds the initial values, not what was
     * typed.
     */
    public DBServerDescription getValue() {
        DBServerDescription serverDescription = new DBServerDescription();
        serverDescription.setHost(this.serverAddress);
        serverDescription.setPort(this.serverPort);
        return serverDescription;
    }

    private Text txtServer;
    private Text txtPort;

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .minSize(400, 0).create());
        // Four columns so the Server label, its text box, the Port label and its box share one
        // row.
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).spacing(10, 5)
                .margins(10, 10).extendedMargins(0, 0, 10, 0).create());

        Label lblInfo = new Label(container, SWT.NONE);
        lblInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(4, 1).grab(true, false)
                .create());
        lblInfo.setText("Enter the host name or IP address and the port:");

        // These four empty labels fill one whole row, leaving a blank line between the prompt and
        // the inputs.
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label lblServer = new Label(container, SWT.NONE);
        lblServer.setText("Server:");

        txtServer = new Text(container, SWT.BORDER);
        txtServer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true,
                false).create());

        Label lblPort = new Label(container, SWT.NONE);
        lblPort.setText("Port:");

        txtPort = new Text(container, SWT.BORDER);
        txtPort.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).hint(50, SWT.DEFAULT).span(
                1, 1)
                .grab(false, false).create());

        return container;
    }

    @Override
    protected void updateContents() {
        txtServer.setText(serverAddress);
        // The int is turned into text by string concatenation.
        txtPort.setText("" + serverPort);
    }

}
