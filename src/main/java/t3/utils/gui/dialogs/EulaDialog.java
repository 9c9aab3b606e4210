/*
 * Shows the license text in a resizable title-area dialog and records acceptance when the user
 * presses the accept button. create builds the dialog through JFace and then relabels the OK and
 * Cancel buttons. createDialogArea adds the read-only text. okPressed stores the accepted version
 * in the shared application properties before closing.
 */
package t3.utils.gui.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * EulaDialog allows the user to accept or decline the EULA.
 */
public class EulaDialog extends TitleAreaDialog {

  /**
   * Class whose jar manifest supplies the version that is recorded on acceptance.
   */
  private final Class<?> appClass;

  public EulaDialog(final Class<?> appClass, final Shell parentShell) {
    super(parentShell);
    this.appClass = appClass;
  }

  @Override
  public void create() {
    super.create();

    setTitle("Northwind Apps Co");
    setMessage("End user license agreement", IMessageProvider.INFORMATION);
    // The buttons exist only after super.create(). Window.OK and Window.CANCEL equal the OK and
    // Cancel button ids (0 and 1), so these calls find the standard buttons.
    getButton(Window.OK).setText("I ACCEPT");
    getButton(Window.CANCEL).setText("Decline");
  }

  @Override
  protected Control createDialogArea(final Composite parent) {

    // The title-area dialog's own area is returned rather than the inner container, so JFace keeps
    // its layout of title and content.
    final Composite area = (Composite) super.createDialogArea(parent);

    final Composite container = new Composite(area, SWT.NONE);
    container.setLayoutData(
    		DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    container.setLayout(
    		DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());

    createEulaText(container);

    return area;
  }

  private void createEulaText(final Composite parent) {

    final Text eulaText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
    eulaText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
    eulaText.setEditable(false);

    // No charset is given, so the platform default decoding applies. As in AboutDialog, lines are
    // rejoined with '\n' and a read failure only logs.
    try (BufferedReader bin = new BufferedReader(
    		new InputStreamReader(getClass().getResourceAsStream("/t3/utils/gui/3T-EULA.txt")))) {
      final StringBuilder sb = new StringBuilder();
      String line;

      while ((line = bin.readLine()) != null) {
        sb.append(line);
        sb.append('\n');
      }
      eulaText.setText(sb.toString());

    } catch (final IOException e) {
      Logger.error(e, "Unable to read Northwind EULA file.");
    }
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  @Override
  protected void okPressed() {

    // save eula accepted state based on the version found in the meta-data of the application class
    try {
      final Metadata metadata = JarReader.getManifestMetadata(appClass);
      // Acceptance is tied to the long version number from the manifest, then persisted with save.
      AppProperties.INSTANCE.acceptEula(metadata.getLongVersionNumber());
      AppProperties.INSTANCE.save();
    } catch (final IOException e) {
      if (System.getProperties().containsKey("3t.useDummyMetadata")) {
        AppProperties.INSTANCE.acceptEula("1.0.0.0");
        AppProperties.INSTANCE.save();
      } else {
        Logger.error(e, "Unable to read manifest metadata for '" + appClass.getCanonicalName() + "'.");
      }
    }

    // Runs in every case, so the dialog closes with the OK return code even when nothing was
    // saved.
    super.okPressed();
  }

  @Override
  protected Point getInitialSize() {
    return new Point(SwtUtils.logical2PhysicalX(600), SwtUtils.logical2PhysicalY(600));
  }
}
