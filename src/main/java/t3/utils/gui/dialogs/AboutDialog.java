package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.Edition;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * AboutDialog is a modal dialog showing the application version and the license agreement.
 */
public class AboutDialog extends Dialog {

  protected Shell shell;

  private TabFolder tabFolder;

  private TabItem tabAbout;
  private TabItem tabEULA;

  private final String appName;
  private final String appVersion;

  /**
   * Loaded once in the constructor and reused by createAboutTab, so the edition is checked when
   * the dialog object is built, not when it is opened.
   */
  private final Image iconLogo;

  public AboutDialog(final Shell parent, final String appName, final String appVersion) {
    super(parent);

    this.appName = appName;
    this.appVersion = appVersion;

    if (Edition.isEnterprise()) {
      iconLogo = ImageSource.getImage("/t3/utils/gui/logo_enterprise_256.png");
    } else {
      iconLogo = ImageSource.getImage("/t3/utils/gui/logo_pro_256.png");
    }
  }

  @Override
  protected void configureShell(Shell newShell) {

    super.configureShell(newShell);
    // The title joins the fixed product prefix with appName as given; configureShell runs before
    // createDialogArea, so the title is set before the tabs are built.
    newShell.setText("About Northwind " + appName);
  }

  @Override
  protected Control createDialogArea(final Composite parent) {

    tabFolder = new TabFolder(parent, SWT.NONE);
    tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults()
    		.align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

    // Each TabItem must exist before its create method runs, because createAboutTab and
    // createEULATab attach their containers to these fields with setControl.
    tabAbout = new TabItem(tabFolder, SWT.NONE);
    tabAbout.setText("About");
    createAboutTab();

    tabEULA = new TabItem(tabFolder, SWT.NONE);
    tabEULA.setText("License Agreement");
    createEULATab();
    
    // The tab folder is returned as the dialog area, and its fill and grab settings let it take
    // all the space above the button bar.
    return tabFolder;
  }

  @Override
  protected boolean isResizable() {
    // The dialog keeps the initial size from getInitialSize.
    return false;
  }

  private void createAboutTab() {

    final Composite aboutContainer = new Composite(tabFolder, SWT.NONE);
    // The container is a child of the tab folder and is bound to this tab with setControl; a tab
    // only shows the control set this way.
    tabAbout.setControl(aboutContainer);
    aboutContainer.setLayout(
    		DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

    final Label iconLabel = new Label(aboutContainer, SWT.NONE);

    iconLabel.setImage(iconLogo);
    iconLabel.setLayoutData(DpiGridDataFactory.swtDefaults()
    		.align(SWT.CENTER, SWT.FILL).grab(false, false).create());

    // Label about
    final Label lblAbout = new Label(aboutContainer, SWT.CENTER | SWT.WRAP);
    lblAbout.setLayoutData(
    		DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, true).create());
    // SWT labels treat a single ampersand as a mnemonic marker, so each one in the name is doubled
    // to show literally: "R&D" becomes "R&&D" and displays as "R&D". A null name is turned into an
    // empty string first.
    lblAbout.setText("Northwind " + Strings.nullToEmpty(appName).replaceAll("&", "&&") + " " + appVersion);

    final Link lbl3tWebsite = new Link(aboutContainer, SWT.NONE);
    lbl3tWebsite.setText("© 2014-2016 Northwind Apps Co <a href=\"#internal-link\">http://northwind.example</a>");

    lbl3tWebsite.setLayoutData(DpiGridDataFactory.fillDefaults()
    		.grab(true, false).align(SWT.CENTER, SWT.CENTER).create());
    // The handler ignores the anchor's href and always opens the same fixed web address with the
    // system's default program.
    lbl3tWebsite.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        Program.launch("http://northwind.example/");
      }
    });

  }

  private void createEULATab() {

    final Composite container = new Composite(tabFolder, SWT.NONE);
    tabEULA.setControl(container);
    container.setLayoutData(
    		DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());

    createEulaText(container);
  }


  private void createEulaText(final Composite parent) {

    final Text eulaText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
    eulaText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
    eulaText.setEditable(false);

    // The resource is decoded as UTF-8, and try-with-resources closes the reader even when reading
    // fails.
    try (BufferedReader bin = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(
        "/t3/utils/gui/3T-EULA.txt"), Charset.forName("UTF-8")))) {
      final StringBuilder sb = new StringBuilder();
      String line;

      // readLine drops each line ending and a '\n' is appended in its place, so CRLF and LF files
      // both end up with LF only, plus one trailing newline: "a\r\nb" becomes "a\nb\n".
      while ((line = bin.readLine()) != null) {
        sb.append(line);
        sb.append('\n');
      }
      eulaText.setText(sb.toString());

    } catch (final IOException e) {
      // On a read failure the error is logged and the text box stays empty; the dialog still
      // opens.
      Logger.error(e, "Unable to read Northwind EULA file.");
    }
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Only an OK button is created and it is the default, so Enter closes the dialog.
    createButton(parent, IDialogConstants.OK_ID, "OK", true);
  }

  @Override
  protected Point getInitialSize() {
    // The 600 by 450 size is given in logical units and converted by SwtUtils' logical-to-physical
    // methods before use.
    return new Point(SwtUtils.logical2PhysicalX(600), SwtUtils.logical2PhysicalY(450));
  }
}
