/*
 * Shows a modal dialog where the user gathers JSON source files and picks how their documents are
 * inserted into a fixed target database. Files are added through a multi-select file dialog,
 * opened from the toolbar plus button or by double-clicking the list. They are removed with the
 * minus button or the Delete key. Every add or remove enables the Import button only while the
 * list holds at least one entry. The insertion-mode combo and the validation check box write
 * straight into fields. Pressing Import copies the listed paths into sourceFiles before the dialog
 * closes, so the getters are read after open returns.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Dialog for directly importing collections from JSON files.
 */
public class ImportCollectionsDialog extends SmartSizeDialogBase {
	/**
	 * Set to JSON_MONGO_SHELL only while the dialog area is being built, so getImportFormat
	 * returns null if called before that.
	 */
	private ExportFormat importFormat;
	/**
	 * Starts as OVERWRITE_EXISTING, which makes createDialogArea preselect combo entry 0;
	 * afterwards only the combo listener changes it.
	 */
	private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
	/**
	 * Stays empty when the connection reports no connection info, so for a database "shop" the
	 * target label would then read "shop @ ".
	 */
	protected String targetConnectionInfo = "";
	protected String targetDatabase;
	private Label lblTargetInfo;
	private Label lblHint;
	private org.eclipse.swt.widgets.List listSourceFiles;
	/**
	 * Filled from the list widget only in okPressed, so it stays empty when the dialog is
	 * cancelled.
	 */
	private java.util.List<String> sourceFiles = new ArrayList<>();
	/**
	 * Mirrors the check box, which starts unchecked, so validation is off unless the user ticks
	 * it.
	 */
	private boolean validateJsonSelected=false;

	public ImportCollectionsDialog(final Shell parentShell,
			final Connection targetConnection, String targetDatabase) {
		super(parentShell);
		// With blocking open, open() returns only after the dialog has closed, by which time the
		// getters hold the user's choices.
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setShellText("Import Collections (JSON)");
		// The short string is taken only when connection info exists; otherwise
		// targetConnectionInfo keeps its empty default.
		if (targetConnection.getConnectionInfo() != null)
			this.targetConnectionInfo = targetConnection.getShortString();
		this.targetDatabase = targetDatabase;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, "Import",
				true);
		// Import starts disabled because the file list starts empty; the add and remove handlers
		// later toggle it by item count.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Cancel", false);

	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).minSize(600,350).create());
		// Two equal-width columns: the source file list on the left, the target and options on the
		// right.
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).spacing(20, 10).margins(10, 10).create());
		Composite leftContainer = new Composite(container, SWT.NONE);
		leftContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());
		leftContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
		Label lblInfoSource = new Label(leftContainer, SWT.NONE);
		lblInfoSource.setText("Import Source Files");
		lblInfoSource.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).span(2, 1).grab(false, false)
				.create());
		Label lblSeparatorLeft = new Label(leftContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorLeft.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
				.grab(false, false).create());

		importFormat = ExportFormat.JSON_MONGO_SHELL;
		
		Composite listContainer = new Composite(leftContainer, SWT.NONE);
		listContainer.setLayout(Components.zeroMarginGridLayout(1) );
		listContainer.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
		
		ToolBar toolBar = new ToolBar(listContainer, SWT.FLAT);
		toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		ToolItem tbitAdd = new ToolItem(toolBar, SWT.PUSH);
		tbitAdd.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
		tbitAdd.setToolTipText("Add Source Files");
		tbitAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectFiles();
			}
		});

		ToolItem tbitRemove = new ToolItem(toolBar, SWT.PUSH);
		tbitRemove.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
		tbitRemove.setToolTipText("Remove Selected Files");
		tbitRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes all selected entries in one call; with nothing selected the index array
				// is empty and the list is left as it was.
				listSourceFiles.remove(listSourceFiles.getSelectionIndices());
				getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount()>0);
			}
		});
		
		listSourceFiles = new org.eclipse.swt.widgets.List(listContainer, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		listSourceFiles.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		listSourceFiles.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// On Delete the default action is suppressed so only
				// the selected entries are removed, and the Import button is re-evaluated because
				// the list may now be empty.
				if (e.keyCode == SWT.DEL) {
					e.doit = false;
					listSourceFiles.remove(listSourceFiles.getSelectionIndices());
					getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount()>0);
				}
			}
		});
		listSourceFiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				selectFiles(); // double click leads to file selection too
			}
		});
		// Initial focus on the list lets the Delete key and double click work without clicking
		// into it first.
		listSourceFiles.setFocus();

		Composite rightContainer = new Composite(container, SWT.NONE);
		rightContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());
		rightContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());

		Label lblInfoTarget = new Label(rightContainer, SWT.NONE);
		lblInfoTarget.setText("Import Target");
		lblInfoTarget.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).span(2, 1).grab(false, false)
				.create());
		Label lblSeparatorRight = new Label(rightContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorRight.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1)
				.grab(false, false).create());

		Label lblTarget = new Label(rightContainer, SWT.NONE);
		lblTarget.setText("Database: ");
		lblTarget.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(false, false).create());
		lblTargetInfo = new Label(rightContainer, SWT.NONE);
		lblTargetInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).create());
		// Shows the target as database, " @ ", then connection info, e.g. "shop @ " plus the short
		// connection string.
		lblTargetInfo.setText(targetDatabase + " @ "+this.targetConnectionInfo);

		Label lblHandleId = new Label(rightContainer, SWT.NONE);
		lblHandleId.setText("Import Mode: ");
		lblHandleId.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(false, false).create());
		Combo handleIdOptions = new Combo(rightContainer, SWT.READ_ONLY | SWT.DROP_DOWN
				| SWT.SIMPLE);
		handleIdOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		// The order of these add calls fixes combo indices 0 to 5, which both switch statements
		// below rely on; adding or reordering an entry means updating both switches.
		handleIdOptions.add(DocumentInsertionMode.OVERWRITE_EXISTING
				.toLongDescription());
		handleIdOptions
				.add(DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID
						.toLongDescription());
		handleIdOptions
				.add(DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH
						.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.SKIP.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.ABORT.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.DROP_EXISTING_COLLECTION
				.toLongDescription());

		// Preselects the entry matching the current mode, e.g. SKIP selects index 3.
		switch (currDocumentInsertionMode) {
		case OVERWRITE_EXISTING:
			handleIdOptions.select(0);
			break;
		case ALWAYS_INSERT_WITH_NEW_ID:
			handleIdOptions.select(1);
			break;
		case INSERT_WITH_NEW_ID_ON_CLASH:
			handleIdOptions.select(2);
			break;
		case SKIP:
			handleIdOptions.select(3);
			break;
		case ABORT:
			handleIdOptions.select(4);
			break;
		case DROP_EXISTING_COLLECTION:
			handleIdOptions.select(5);
			break;
		}
		handleIdOptions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the selected index back to a mode; an index outside 0 to 5 leaves the
				// previous mode unchanged.
				switch (handleIdOptions.getSelectionIndex()) {
				case 0:
					currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
					break;
				case 1:
					currDocumentInsertionMode = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID;
					break;
				case 2:
					currDocumentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
					break;
				case 3:
					currDocumentInsertionMode = DocumentInsertionMode.SKIP;
					break;
				case 4:
					currDocumentInsertionMode = DocumentInsertionMode.ABORT;
					break;
				case 5:
					currDocumentInsertionMode = DocumentInsertionMode.DROP_EXISTING_COLLECTION;
					break;
				}
			}
		});

		// Validate JSON:
		Composite validationContainer = new Composite(rightContainer, SWT.NONE);
		validationContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		validationContainer.setLayout(Components.zeroMarginGridLayout(2));
		final Button checkJson = new Button(validationContainer, SWT.CHECK);
		checkJson.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false)
				.create());
		checkJson.setText("&Validate JSON before import");
		checkJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateJsonSelected = checkJson.getSelection();
			}
		});
		// The info button explains the cost of validation: each file is scanned twice.
		ToolBar checkJsonInfo = Components.createInfoButton(validationContainer, "Check if a file contains valid JSON data before importing. This will slow down the import as the file is scanned twice.", 400);
		checkJsonInfo.setEnabled(true);


		lblHint = new Label(rightContainer, SWT.WRAP);
		lblHint.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).span(2, 1).create());

		// Packing sizes the container to its children before the dialog is shown.
		container.pack(true);
		return container;
	}

	/**
	 * Opens a multi-select file dialog and appends each chosen absolute path that is not already
	 * in the list; the scan over current items keeps entries unique, so picking a.json twice
	 * leaves one entry. Cancelling returns early, and any Throwable is shown as an error dialog.
	 * The finally block re-evaluates the Import button in every one of these cases.
	 */
	private void selectFiles() {
		try{
			FileDialog fileDialog = new FileDialog(this.getShell(),
					SWT.OPEN | SWT.MULTI);
			fileDialog.setText("Select Source File");
			fileDialog.setOverwrite(true);
			fileDialog.setFilterExtensions(new String [] {"*.json","*.js","*.*"});
			fileDialog.setFilterNames(new String [] {"JSON Text File (*.json)","JS File (*.js)","All Files (*.*)"});
			// A null result means the user cancelled; the finally block still runs before
			// returning.
			if (fileDialog.open() == null)
				return;
			for (File selFile: SwtUtils.getSelectedAbsolutePathsFromDialog(fileDialog)) {
				String fullName = selFile.getAbsolutePath();
				boolean found = false;
				// check, no duplicates!
				for (String existing: listSourceFiles.getItems()) {
					if (fullName.equals(existing)) {
						found = true;
						break;
					}
				}
				if (!found)
					listSourceFiles.add(fullName);
			}
		} catch (Throwable t) {
			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
			return;
		} finally {
			getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount()>0);
		}
	}

	@Override
	protected void updateContents() {
		// The hint states the naming rule for targets: a file such as users.json goes into a
		// collection named users, which is created when missing.
		lblHint.setText("The documents in each source file will be imported into a collection of the same"
				+ " name as the file (without the path and the file extension)."
				+ "\nIf no corresponding collection exists, it will be created in the target database.");
	}
	
	@Override
	protected void okPressed() {
		// Copies the paths before super.okPressed closes the dialog, since the list widget is gone
		// after closing while getSourceFiles must still answer.
		for (String fileName: this.listSourceFiles.getItems()) {
			sourceFiles.add(fileName);
		}
		super.okPressed();
	}

	public ExportFormat getImportFormat() {
		return importFormat;
	}

	/** How to handle potentially duplicate IDs during import. */
	public DocumentInsertionMode getInsertionMode() {
		return currDocumentInsertionMode;
	}

	public java.util.List<String> getSourceFiles() {
		return sourceFiles;
	}
	
	/** @return true if the JSON files should be validated before importing (will slow down the import) */
	public boolean isValidateJsonSelected() {
		return validateJsonSelected;
	}
}
