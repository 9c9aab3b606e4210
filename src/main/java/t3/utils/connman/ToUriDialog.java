/*
 * A dialog that shows a connection as a URI built by the GUIActionHandler given through
 * setManager. Two check boxes control whether passwords and extension settings are included.
 * Toggling either box, and updateContents, rebuild the text from connectionInfo, so
 * setConnectionInfo and setManager must be called before updateContents runs. The button bar holds
 * a clipboard copy button, a stretching spacer and a Close button.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Shows a connection's settings as a mongodb URI that can be copied to the clipboard.
 *
 */
public class ToUriDialog extends SmartSizeDialogBase {

  /**
   * Set through setConnectionInfo and read each time the URI text is rebuilt.
   */
  private ConnectionInfo connectionInfo;

  private Button btnIncludeExtensions;
  private Button btnIncludePasswords;
  private Text txtURI;

  /**
   * Create the dialog.
   *
   * @param parentShell
   */
  protected ToUriDialog(final Shell parentShell) {
    super(parentShell);
  }

  public void setConnectionInfo(final ConnectionInfo connectionInfo) {
    this.connectionInfo = connectionInfo;
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    final Composite container = (Composite) super.createDialogArea(parent);
    // A minimum width of 550 and grabbing in both directions let the URI text area widen and grow
    // with the dialog.
    container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(550, 0).create());
    container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

    final Label lblName = new Label(container, SWT.NONE);
    lblName.setText("You can export connection settings to a mongodb URI");

    btnIncludePasswords = new Button(container, SWT.CHECK);
    btnIncludePasswords.setText("Include &passwords");
    // Both boxes start checked, so the first URI shown includes passwords and extensions.
    btnIncludePasswords.setSelection(true);
    btnIncludePasswords.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateURI();
      }

    });

    btnIncludeExtensions = new Button(container, SWT.CHECK);
    btnIncludeExtensions.setText("Include 3T &extensions (e.g. SSH configuration)");
    btnIncludeExtensions.setSelection(true);
    btnIncludeExtensions.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateURI();
      }

    });


    txtURI = new Text(container, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
    txtURI.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    // Three line breaks give the wrapping text area several lines of starting content before the
    // URI replaces it.
    txtURI.setText("\n\n\n");

    return container;
  }

  /**
   * Used by updateURI without a null check, so it must be set before the contents are updated.
   */
  private GUIActionHandler manager;

  @Override
  protected void updateContents() {
    updateURI();
  }

  private void updateURI() {
    // The check box states are read on every call, so the text matches the latest toggle.
    txtURI.setText(manager.toUri(connectionInfo, btnIncludePasswords.getSelection(), btnIncludeExtensions.getSelection()));
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    parent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    // button id 3: copy to clipboard
    final Button btnCopyToClipboard = createButton(parent, 3, "&Copy to clipboard", true);
    btnCopyToClipboard.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        try {
          final Clipboard cb = new Clipboard(getShell().getDisplay());
          final TextTransfer textTransfer = TextTransfer.getInstance();
          // The text field is copied as shown, so any edits made to it by hand are copied too.
          cb.setContents(new String[]{txtURI.getText()}, new Transfer[]{textTransfer});
          // The Clipboard is disposed right after the copy because it holds native resources.
          cb.dispose();
          MessageDialog.openInformation(getShell(), "Export URI", "The URI was copied to the clipboard.");
        } catch (Throwable t) {
          MessageDialog.openInformation(getShell(), "Export URI", "Could not copy URI to the clipboard:\n\n" + t.getMessage());
        }
      }

    });
    Label spacer = new Label(parent, SWT.NONE);
    spacer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    GridLayout layout = (GridLayout) parent.getLayout();
    // JFace's createButton adds a grid column for each button, but the spacer is a plain label, so
    // its column is added by hand to keep all controls on one row.
    layout.numColumns++;
    layout.makeColumnsEqualWidth = false;

    // Created after the spacer, so the grabbing spacer sits between Copy and Close and pushes
    // Close to the far side.
    createButton(parent, IDialogConstants.OK_ID, "Close", true);
  }

  public void setManager(final GUIActionHandler manager) {
    this.manager = manager;
  }

  public GUIActionHandler getManager() {
    return manager;
  }

}
