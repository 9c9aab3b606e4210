package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;

/**
 * Message dialog with a "Don't show this message again" checkbox whose state can be queried after
 * the dialog was closed.
 */
class DontAskAgainMessageDialog extends MessageDialog {

  private Button btnDontAskAgain;

  private boolean dontAskAgain = false;

  /**
   * Create base message dialog
   * 
   * @param parentShell parent shell
   * @param dialogTitle dialog title
   * @param dialogTitleImage dialog image
   * @param dialogMessage dialog message
   * @param dialogImageType dialog type
   * @param dialogButtonLabels button labels
   * @param defaultIndex default button index
   */
  DontAskAgainMessageDialog(final Shell parentShell, final String dialogTitle, final Image dialogTitleImage,
      final String dialogMessage, final int dialogImageType, final String[] dialogButtonLabels,
      final int defaultIndex) {

    super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
        defaultIndex);
  }

  /*
   * (non-Javadoc) Method declared on Dialog.
   */
  @Override
  protected void createButtonsForButtonBar(final Composite parent) {

    // The button bar spans both columns of the message dialog's layout so the checkbox can sit at
    // its far left.
    parent.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
        .grab(true, false).create());

    btnDontAskAgain = new Button(parent, SWT.CHECK);
    btnDontAskAgain.setText("Don't show this message again");
    btnDontAskAgain.setLayoutData(DpiGridDataFactory.fillDefaults().create());
    btnDontAskAgain.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // The state is copied on every toggle because the widget is disposed once the dialog
        // closes, while isDontAskAgain must still answer afterwards.
        dontAskAgain = btnDontAskAgain.getSelection();
      }
    });

    // put a spacer between the button boundary and the checkbox so as to compress the buttons to
    // the right of the
    // checkbox
    final Label spacer = new Label(parent, SWT.NONE);
    // The grabbing spacer takes all spare width, pushing the buttons to the right edge.
    spacer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
        .create());

    // adjust the parent's grid layout to account for the checkbox
    final GridLayout layout = (GridLayout) parent.getLayout();
    // Two extra columns make room for the checkbox and spacer; this must run before super adds the
    // buttons, each of which adds its own column.
    layout.numColumns = layout.numColumns + 2;
    layout.makeColumnsEqualWidth = false;

    super.createButtonsForButtonBar(parent);
  }

  /**
   * Reports the last checkbox state, false if it was never ticked or the dialog was never opened.
   */
  public boolean isDontAskAgain() {
    return dontAskAgain;
  }
}
