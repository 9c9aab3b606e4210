/*
 * Builds the wizard page that chooses where import data comes from: a file, typed or picked
 * through a file dialog, or the clipboard. Choosing File creates a label, a path box and a browse
 * button in the right column, and choosing Clipboard disposes them. importSource and
 * sourceFilePath hold the result. The page is complete only for the clipboard or a non-blank path.
 * The import format must be set before the page is shown, because setVisible uses it to hide the
 * clipboard option for CSV and the browse button uses it for file filters.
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
 * Page in import wizard that allows user to select the source of the import.
 * The user can select a file or the clipboard contents.  
 */
public class ImportSourcePage extends WizardPage {
	
	
	/**
	 * Null until createControl runs; it also acts as a guard so that re-choosing the current
	 * source neither rebuilds nor disposes widgets.
	 */
	private ExportContainer importSource;
	private ExportFormat importFormat;
	protected Label lblFile  = null;
	protected Composite fileSelectionContainer = null;
	/**
	 * Kept outside the text box so a path typed before switching to the clipboard is restored when
	 * File is chosen again; it starts empty, which leaves the page incomplete.
	 */
	private  String sourceFilePath = "";

	private Button btn1;

	private Button btn0;

	private Composite rightContainer;

	public ImportSourcePage() {
		super("Import Source");
		setTitle("Choose Import Source");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		
		container.setLayoutData(
				DpiGridDataFactory.swtDefaults()
				                  .align(SWT.FILL, SWT.FILL)
				                  .grab(false, false)
				                  .minSize(600, 175)
				                  .create());
		container.setLayout( 
				DpiGridLayoutFactory.swtDefaults()
				                    .numColumns(2)
				                    .equalWidth(false)
				                    .spacing(75, 10)
				                    .margins(10, 10)
				                    .create());
		
		
		Composite leftContainer = new Composite(container, SWT.NONE);

		leftContainer.setLayout(
				DpiGridLayoutFactory.swtDefaults()
									.numColumns(1)
									.equalWidth(false)
									.spacing(10, 10)
									.margins(0, 0)
									.create());
		
		leftContainer.setLayoutData(
				DpiGridDataFactory.swtDefaults()
								  .align(SWT.FILL, SWT.FILL)
								  .grab(false, true)
								  .create());
		
		
		rightContainer = new Composite(container, SWT.NONE);

		rightContainer.setLayout(
				DpiGridLayoutFactory.swtDefaults()
									.numColumns(1)
									.equalWidth(false)
									.spacing(10, 10)
									.margins(0, 0)
									.create());
		
		rightContainer.setLayoutData(
				DpiGridDataFactory.swtDefaults()
								  .align(SWT.FILL, SWT.FILL)
								  .grab(true, true)
								  .create());
		
		Label lblSource = new Label(leftContainer, SWT.NONE);
		lblSource.setText("From: ");
		lblSource.setLayoutData(
				DpiGridDataFactory.swtDefaults()
								  .align(SWT.FILL, SWT.CENTER)
								  .grab(false, false)
								  .create());
		
		// file
		btn0 = new Button(leftContainer, SWT.RADIO);
		btn0.setText("File");
		btn0.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btn0.getSelection()) {
					sourceFileSelected(rightContainer);
				}
			}
		
		});		
		
		// clipboard
		btn1 = new Button(leftContainer, SWT.RADIO);
		btn1.setText("Clipboard");
		btn1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btn1.getSelection()) {
					sourceClipboardSelected();
				}
			}
		});
		
		// default is file
		btn0.setSelection(true);
		sourceFileSelected(rightContainer);
		
		container.pack(true);
		setControl(container);		
		
		// The path is still empty here, so the page starts incomplete until a path is entered or
		// the clipboard is chosen.
		setPageComplete(false);

	}

	private void sourceClipboardSelected() {
		if (importSource == ExportContainer.CLIPBOARD) return;
		
		disposeFileTarget();

		importSource = ExportContainer.CLIPBOARD;
		
		// The clipboard needs no further input, so the page is complete at once; the shell
		// re-layout closes the gap left by the disposed file widgets.
		setPageComplete(true);
		getShell().layout(true, true);
	}
	
	private void disposeFileTarget() {
		// Both checks allow calling this when the widgets were never made or are already disposed,
		// and nulling the fields keeps disposed widgets from being reached again.
		if (lblFile != null && !lblFile.isDisposed()) {
			lblFile.dispose();
			lblFile = null;
		}
		if (fileSelectionContainer != null && !fileSelectionContainer.isDisposed()) {
			fileSelectionContainer.dispose();
			fileSelectionContainer = null;
		}
	}

	
	private void sourceFileSelected(Composite container) {
		// Without this guard, a second File event would add a second label and text box beneath
		// the first.
		if (importSource == ExportContainer.FILE) { 
			return;
		}
		
		setPageComplete(!sourceFilePath.trim().isEmpty());
		lblFile = new Label(container, SWT.NONE);
		lblFile.setText("File"); 
		lblFile.setLayoutData(
				DpiGridDataFactory.swtDefaults()
								  .align(SWT.FILL, SWT.CENTER)
								  .grab(false, false)
								  .create());	
	
		fileSelectionContainer = new Composite(container, SWT.NONE);
		fileSelectionContainer.setLayoutData(
				DpiGridDataFactory.swtDefaults()
				                  .align(SWT.FILL, SWT.FILL)
				                  .grab(true, false)
				                  .create());
		fileSelectionContainer.setLayout(
				DpiGridLayoutFactory.swtDefaults()
									.numColumns(2)
									.equalWidth(false)
									.margins(0, 0)
									.extendedMargins(0, 0, 0, 0)
									.create());

		final Text txtTargetFile = new Text(fileSelectionContainer, SWT.BORDER);
		txtTargetFile.setLayoutData(DpiGridDataFactory.swtDefaults()
													  .align(SWT.FILL, SWT.FILL)
													  .grab(true, false)
													  .create());
		txtTargetFile.setText(sourceFilePath);
		txtTargetFile.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Every edit copies the text into sourceFilePath and recomputes completeness, so
				// typing and the browse button both end in the same state.
				sourceFilePath = txtTargetFile.getText();
				setPageComplete(!sourceFilePath.trim().isEmpty());
			}
		});
	
		// choose file
		ToolBar chooseFile = new ToolBar(fileSelectionContainer, SWT.FLAT);
		chooseFile.setLayoutData(DpiGridDataFactory.swtDefaults()
									.align(SWT.LEFT, SWT.CENTER)
									.span(1, 1)
									.grab(false, false)
									.create());
		ToolItem chooseFileItem = new ToolItem(chooseFile, SWT.PUSH); 
		chooseFileItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
		chooseFileItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if("exited".equals(e.widget.getData())) {
					return;
				}
				
				try {	
					FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
					fileDialog.setText("Select Source File");
					fileDialog.setOverwrite(true);
					
					// TODO: add more import formats here..
					if (importFormat == ExportFormat.JSON_MONGO_SHELL) {
						fileDialog.setFilterExtensions(new String[]{"*.json","*.txt", "*.*"});
						fileDialog.setFilterNames(new String[] {"JSON Text File (*.json)", "Text File (*.txt)", "All Files (*.*)"});
					} else if (importFormat == ExportFormat.CSV) {
						fileDialog.setFilterExtensions(new String[]{"*.csv","*.txt", "*.*"});
						fileDialog.setFilterNames(new String[] {"CSV File (*.csv)", "Text File (*.txt)", "All Files (*.*)"});						
					}
					
					final String selected = fileDialog.open();
					// open returns null when the user cancels, which leaves the path and
					// completeness unchanged.
					if (null != selected) {
						// setText also fires the modify listener above, which updates the path and
						// completeness before the next lines run.
						txtTargetFile.setText(selected);
						txtTargetFile.setFocus();
						txtTargetFile.setSelection(selected.length());
						sourceFilePath = selected;
						setPageComplete(!sourceFilePath.trim().isEmpty());
					}
				
				} catch (Throwable t) {
					// Any failure while building or opening the dialog is shown to the user and
					// logged instead of escaping the listener.
					MessageDialog.openError(getShell(), 
							"Execution Error", 
							"Could not execute the operation. Please try again.");
					Logger.error(t, "Could not execute the operation. Please try again.");
				}
			}
		});
		
		
		
		// Re-lays out the whole shell so the newly created widgets get sizes; importSource is set
		// only after all widgets exist.
		getShell().layout(true, true);
		importSource = ExportContainer.FILE;
	}

	public ExportContainer getImportSource() {
		return importSource;
	}
	
	public String getSourceFilePath() {
		return sourceFilePath;
	}

	public void setImportFormat(ExportFormat importFormat) {
		this.importFormat = importFormat;
	}
	
	private void updateLayout() {
		// For CSV the clipboard radio is hidden and File is forced; if File was already the
		// source, sourceFileSelected leaves the widgets as they are.
		btn1.setVisible(importFormat != ExportFormat.CSV);

		if (importFormat == ExportFormat.CSV) {
			btn0.setSelection(true);
			sourceFileSelected(rightContainer);
		}
		getShell().layout(true, true);
	}

	@Override
	public void setVisible(boolean visible) {
		// Runs updateLayout before the page is shown, so a format set since the last showing takes
		// effect each time the page appears.
		if (visible) {
			updateLayout();
		}
		super.setVisible(visible);
	}
}
