/*
 * Builds the wizard page where the user picks an import format and a document insertion mode for a
 * target collection named beforehand. The caller sets the target connection, database and
 * collection first. createControl then reads them once into a header label, with format radios on
 * the left and mode radios on the right. Each radio listener writes its choice into a field that
 * the wizard reads back through the getters. JSON is preselected and overwriting is the default
 * mode, so the page counts as complete from the start.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Import options page that allows user to select import format and other options. 
 */
public class ImportOptionsPage extends WizardPage {
	
	
	/**
	 * Stays null until createControl runs; after that it always holds a value, because the
	 * "Another Collection" choice also reports the JSON shell format.
	 */
	private ExportFormat importFormat;
	/**
	 * Initialised here and again in createControl, so the getter returns overwriting even if no
	 * mode button is ever clicked.
	 */
	private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
	
	/**
	 * Read only once, when createControl builds the header label, so these must be set before the
	 * page control is created; a value left null prints as "null" through string concatenation,
	 * and later changes are not shown.
	 */
	protected String targetConnectionInfo;
	protected String targetDatabase;
	protected String targetCollection;
	/**
	 * Null while JSON or CSV is chosen and COLLECTION only while "Another Collection" is chosen,
	 * so callers of getImportSource must handle null.
	 */
	private ExportContainer importSource;

	
	public ImportOptionsPage(String pageName) {
		super(pageName);
		setTitle("Choose Import Options");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		
		container.setLayoutData(
				DpiGridDataFactory.swtDefaults()
									.align(SWT.FILL, SWT.FILL)
									.grab(true, true)
									.minSize(600, 175)
									.create());
		// Two equal-width columns: the header label and separator span both, then the format group
		// and the mode group sit side by side.
		container.setLayout( 
				DpiGridLayoutFactory.swtDefaults()
									.numColumns(2)
									.equalWidth(true)
									.spacing(10, 10)
									.margins(10, 10)
									.create());
					
		Label lblInfoTarget = new Label(container, SWT.NONE);
		lblInfoTarget.setText("Import Target:    " +
								targetDatabase + "." + targetCollection + " @ " + targetConnectionInfo);
		lblInfoTarget.setLayoutData(
				DpiGridDataFactory.swtDefaults()
									.align(SWT.FILL, SWT.CENTER)
									.span(2, 1)
									.grab(false, false)
									.create());

		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);	
		lblSeparator.setLayoutData(DpiGridDataFactory.swtDefaults()
													 .align(SWT.FILL, SWT.CENTER)
									   				 .span(2, 1)
													 .grab(true, false)
									   				 .create());
		
		
		Composite leftContainer = new Composite(container, SWT.NONE);

		leftContainer.setLayout(
				DpiGridLayoutFactory.swtDefaults()
									.numColumns(1)
									.spacing(10, 10)
									.margins(0, 0)
									.create());
		
		leftContainer.setLayoutData(
				DpiGridDataFactory.swtDefaults()
									.align(SWT.FILL, SWT.FILL)
									.grab(true, true)
									.create());
		

		Label lblInfoSource = new Label(leftContainer, SWT.NONE);
		lblInfoSource.setText("Import Format:");
		lblInfoSource.setLayoutData(
				DpiGridDataFactory.swtDefaults()
									.align(SWT.FILL, SWT.CENTER)
									.grab(false, false)
									.create());
		
		
		// JSON format
		final Button jsonBtn = new Button(leftContainer, SWT.RADIO);
		jsonBtn.setText("JSON (mongo shell / mongoexport)");
		jsonBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT sends a selection event both to the radio being turned off and to the one
				// turned on, so the getSelection check lets only the newly chosen button write the
				// field.
				if (jsonBtn.getSelection()) {
					importFormat = ExportFormat.JSON_MONGO_SHELL;
					importSource = null;
				}
			}
		});
		
		
		// CSV format
		final Button csvBtn = new Button(leftContainer, SWT.RADIO);
		csvBtn.setText("CSV");
		csvBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (csvBtn.getSelection()) {
					importFormat = ExportFormat.CSV;
					importSource = null;
				}
			}
		});

		// another collection
		final Button collectionBtn = new Button(leftContainer, SWT.RADIO);
		collectionBtn.setText("Another Collection");
		collectionBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (collectionBtn.getSelection()) {
					// This choice reports the same format as the JSON button; only importSource
					// distinguishes it from a file import.
					importFormat = ExportFormat.JSON_MONGO_SHELL;
					importSource = ExportContainer.COLLECTION;
				}
			}
		});

		
		Composite rightContainer = new Composite(container, SWT.NONE);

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

		Label lblImportMode = new Label(rightContainer, SWT.NONE);
		lblImportMode.setText("Import Mode: ");
		lblImportMode.setLayoutData(
				DpiGridDataFactory.swtDefaults()
									.align(SWT.FILL, SWT.CENTER)
									.grab(false, false)
									.create());

		// overwrite existing
		final Button overwriteBtn = new Button(rightContainer, SWT.RADIO);
		// Button text comes from each mode's long description, so the labels follow the enum
		// rather than strings kept in this page.
		overwriteBtn.setText(DocumentInsertionMode.OVERWRITE_EXISTING.toLongDescription());
		overwriteBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (overwriteBtn.getSelection()) {
					currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
				}
			}
		});
		
		// always insert with new id 
		final Button alwaysInsertBtn = new Button(rightContainer, SWT.RADIO);
		alwaysInsertBtn.setText(DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID.toLongDescription());
		alwaysInsertBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (alwaysInsertBtn.getSelection()) {
					currDocumentInsertionMode = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID;
				}
			}
		});
		
		// insert wiht a new id on clash
		final Button clashInsertBtn = new Button(rightContainer, SWT.RADIO);
		clashInsertBtn.setText(DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH.toLongDescription());
		clashInsertBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (clashInsertBtn.getSelection()) {
					currDocumentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
				}
			}
		});
		
		// skip
		final Button skipBtn = new Button(rightContainer, SWT.RADIO);
		skipBtn.setText(DocumentInsertionMode.SKIP.toLongDescription());
		skipBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (skipBtn.getSelection()) {
					currDocumentInsertionMode = DocumentInsertionMode.SKIP;
				}
			}
		});
		
		// abort
		final Button abortBtn = new Button(rightContainer, SWT.RADIO);
		abortBtn.setText(DocumentInsertionMode.ABORT.toLongDescription());
		abortBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (abortBtn.getSelection()) {
					currDocumentInsertionMode = DocumentInsertionMode.ABORT;
				}
			}
		});
		
		
		// setSelection does not fire selection listeners, so the matching fields are assigned
		// directly to keep the defaults in step with the checked buttons.
		overwriteBtn.setSelection(true);
		currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
		jsonBtn.setSelection(true);
		importFormat = ExportFormat.JSON_MONGO_SHELL;
		
		container.pack(true);
		setControl(container);		
		
		// Marked complete immediately because both groups already have a default choice, so the
		// user can move on without any click.
		setPageComplete(true);
	}

	/**
	 * Null if called before createControl, since the field has no initialiser.
	 */
	public ExportFormat getImportFormat() {
		return importFormat;
	}
	
	public DocumentInsertionMode getCurrDocumentInsertionMode() {
		return currDocumentInsertionMode;
	}

	public void setTargetConnectionInfo(String targetConnectionInfo) {
		this.targetConnectionInfo = targetConnectionInfo;
	}

	public void setTargetDatabase(String targetDatabase) {
		this.targetDatabase = targetDatabase;
	}

	public void setTargetCollection(String targetCollection) {
		this.targetCollection = targetCollection;
	}

	public ExportContainer getImportSource() {
		return importSource;
	}

}
