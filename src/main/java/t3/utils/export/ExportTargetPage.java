/*
 * Lets the user pick the clipboard or a file as the export target. Two radio buttons sit on the
 * left. Choosing File builds a label, a path field and a browse button in the right-hand column,
 * and choosing Clipboard disposes them again. The typed or browsed path is kept in targetFilePath,
 * and the wizard must call handleNext when leaving the page to copy the radio choice and the path
 * into the shared ExportOptions. Page completion follows updateEnabledState: the clipboard is
 * always complete, and a file only with a non-blank path.
 */
package t3.utils.export;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * @file ExportTargetPage.java
 *
 * Wizard page for export to choose the target.
 *
 */
public class ExportTargetPage extends WizardPage {

    private final ExportOptions options;
    private Label lblFile;
    private Composite containerFileSelection;
    /**
     * Starts as "" rather than null, so updateEnabledState can trim it directly. It survives a
     * switch to Clipboard and back, so the old path is put back into the new field.
     */
    private String targetFilePath = "";
    private Composite rightContainer;
    private Button radioClipboard;
    private Button radioFile;

    public ExportTargetPage(ExportOptions options) {

        super("Choose Target");
        this.options = options;
        setTitle("Choose export target");
    }

    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(10, 10).spacing(75, 5).create());

        Composite radioContainer = new Composite(container, SWT.NONE);
        radioContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(false, false)
                .create());
        radioContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

        radioClipboard = new Button(radioContainer, SWT.RADIO);
        radioClipboard.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());
        radioClipboard.setText("Clipboard");
        radioClipboard.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // In SWT both the radio losing and the radio gaining selection receive a selection
                // event, so the getSelection check reacts only to the one being turned on.
                if (radioClipboard.getSelection())
                    targetClipboardSelected();
            }
        });

        radioFile = new Button(radioContainer, SWT.RADIO);
        radioFile.setText("File");
        radioFile.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());
        radioFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                if (radioFile.getSelection())
                    targetFileSelected();
            }
        });

        rightContainer = new Composite(container, SWT.NONE);
        rightContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .create());
        rightContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());

        // setup the current state if the page is being displayed as a result of pressing the BACK
        // button
        if (options.getTarget() == ExportContainer.FILE) {
            targetFilePath = options.getFilePath();
            radioFile.setSelection(true);
            targetFileSelected();
        } else {
            // Any other stored target, including COLLECTION or none, defaults to Clipboard.
            radioClipboard.setSelection(true);
            updateEnabledState();
        }

        setControl(container);
    }

    public void handleNext() {

        // Anything other than Clipboard is recorded as FILE. The path is stored in both cases, so
        // the options keep the last typed path even for a clipboard export.
        options.setTarget(radioClipboard.getSelection() ? ExportContainer.CLIPBOARD : ExportContainer.FILE);
        options.setTargetFilePath(targetFilePath);
    }

    private void targetClipboardSelected() {

        disposeFileTarget();
        // Clipboard completes the page regardless of any path entered before.
        setPageComplete(true);
    }

    /**
     * Each call adds a new label and path row to rightContainer. Earlier ones are removed only by
     * disposeFileTarget when Clipboard is picked.
     */
    private void targetFileSelected() {

        // Completion is computed from the stored path before the field exists. A path restored
        // from the options can therefore enable Next at once.
        updateEnabledState();

        lblFile = new Label(rightContainer, SWT.NONE);
        lblFile.setText("File:");
        lblFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false)
                .create());

        containerFileSelection = new Composite(rightContainer, SWT.NONE);
        containerFileSelection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
                .create());
        containerFileSelection.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

        final Text txtTargetFile = new Text(containerFileSelection, SWT.BORDER);
        txtTargetFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
                .create());
        // Every edit copies the text into targetFilePath and re-checks completion, so clearing the
        // field disables Next.
        txtTargetFile.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                targetFilePath = txtTargetFile.getText();
                updateEnabledState();
            }
        });
        // Fills the field later from the event loop. This setText also fires the modify listener
        // above. The disposal check covers a switch to Clipboard before the task runs.
        getShell().getDisplay().asyncExec(() -> {
            if (!txtTargetFile.isDisposed())
                txtTargetFile.setText(targetFilePath);
        });

        ToolBar btnChooseFile = new ToolBar(containerFileSelection, SWT.FLAT);
        btnChooseFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false)
                .create());
        ToolItem itm = new ToolItem(btnChooseFile, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
        itm.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                try {
                    FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
                    fileDialog.setText("Select Target File");
                    fileDialog.setOverwrite(true);
                    // The filters follow the format chosen on an earlier page. Every format other
                    // than CSV gets the JSON filter set.
                    if (options.getExportFormat() == ExportFormat.CSV) {
                        fileDialog.setFilterExtensions(new String[] { "*.csv", "*.txt", "*.*" });
                        fileDialog.setFilterNames(new String[] { "CSV File (*.csv)", "Text File (*.txt)",
                                "All Files (*.*)" });
                    } else {
                        fileDialog.setFilterExtensions(new String[] { "*.json", "*.txt", "*.*" });
                        fileDialog.setFilterNames(new String[] { "JSON Text File (*.json)", "Text File (*.txt)",
                                "All Files (*.*)" });
                    }
                    String selected = fileDialog.open();
                    // open returns null when the dialog is cancelled, leaving the path and page
                    // state as they were.
                    if (null != selected) {
                        txtTargetFile.setText(selected);
                        txtTargetFile.setFocus();
                        // Moves the caret to the end of the text, so the end of a long path stays
                        // in view.
                        txtTargetFile.setSelection(selected.length());
                        targetFilePath = selected;
                        // Marks the page complete directly. The modify listener fired by setText
                        // above has already re-checked completion from the field's text.
                        setPageComplete(true);
                    }
                } catch (Throwable t) {
                    // Any failure while building or opening the dialog is shown to the user and
                    // logged, and the page is left unchanged.
                    MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");
                }
            }
        });

        // Without this relayout, the widgets added after the first layout would not be sized or
        // shown.
        rightContainer.layout();
    }

    private void updateEnabledState() {

        // A whitespace-only path counts as empty. For example, "  " trims to length 0, so the page
        // stays incomplete.
        boolean complete = radioClipboard.getSelection() || targetFilePath.trim().length() > 0;
        setPageComplete(complete);
    }

    private void disposeFileTarget() {

        if (lblFile != null && !lblFile.isDisposed()) {
            lblFile.dispose();
            // Nulling after disposal lets a repeated call skip these widgets. The null check also
            // covers Clipboard being chosen before the file row was ever built.
            lblFile = null;
        }

        if (containerFileSelection != null && !containerFileSelection.isDisposed()) {
            containerFileSelection.dispose();
            containerFileSelection = null;
        }
    }
}
