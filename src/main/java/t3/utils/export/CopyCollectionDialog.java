package t3.utils.export;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * A dialog for showing collection copying options. 
 */
public class CopyCollectionDialog extends SmartSizeDialogBase {

	private Composite databaseInfoBar;
	private Label lblSourceDB;
	private Label lblTargetDB;
	private Combo handleIdOptions;
		
	private String sourceConnectionInfo;
	private String sourceServer;
	private String sourceDatabase;
	private String sourceCollection;	
	private String targetConnectionInfo;
	private String targetServer;
	private String targetDatabase;
	private CopyMode copyMode = CopyMode.APPEND;
	/**
	 * Stays at this value unless OK is pressed while the documents copy mode combo exists, i.e.
	 * only in append mode.
	 */
	private DocumentInsertionMode idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;	
	private String targetName = "";
	private boolean isShowApplyToAll;
	private boolean applyToAll = false;
	private boolean copyIndices = true;	

	/** Create the dialog and set the target collection name  */
	public CopyCollectionDialog(Shell parentShell, String targetName, boolean isShowApplyToAll) {
		super(parentShell);
		
		this.targetName = targetName;
		this.isShowApplyToAll = isShowApplyToAll;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Copy Collection");
	}

	/** Set the collection copy mode to display by default */
	public void setCopyMode(CopyMode copyMode) {
		this.copyMode = copyMode;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(500, 150).create());
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).margins(10, 10).spacing(10,  10).create());
		
		createDatabaseInfoBar(container);
		createOptions(container);

		// "copy indices" checkbox
		final Button copyIndicesBtn = new Button(container, SWT.CHECK);
		copyIndicesBtn.setText("Copy indices from the source collection");
		copyIndicesBtn.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// Starts checked to match the copyIndices default of true; the field changes only through
		// this listener.
		copyIndicesBtn.setSelection(true);
		copyIndicesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyIndices = copyIndicesBtn.getSelection();
			}						
		});
		
		return container;
	}
	
	@Override
	protected void handleShellCloseEvent() {
		// The bold font was created here rather than taken from the system, so it has to be
		// disposed of explicitly; it stays null when the label font has no font data.
		if (boldFont != null) {
			boldFont.dispose(); // dispose of the font created for the collection label
		}
		super.handleShellCloseEvent();
	}
	
	protected void createDatabaseInfoBar(Composite container) {
		databaseInfoBar = new Composite(container, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		databaseInfoBar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).extendedMargins(0, 0, 0, 0).create());
		
		lblCollection = new Label(databaseInfoBar, SWT.NONE);
		lblCollection.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblCollection.setText("Target collection already exists:");
		
		// Only the first FontData entry is used to derive the bold font; name and height stay the
		// same.
		FontData[] fontData = lblCollection.getFont().getFontData();
		if (fontData.length > 0) {
			boldFont = new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
			lblCollection.setFont(boldFont);
		}
		
		final Composite srcTrgContainer = new Composite(databaseInfoBar, SWT.NONE);
		srcTrgContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
		srcTrgContainer.setLayout(Components.zeroMarginGridLayout(2));
		
		Label lblSource = new Label(srcTrgContainer, SWT.NONE);
		lblSource.setText("Source:");
		
		lblSourceDB = new Label(srcTrgContainer, SWT.NONE);
		lblSourceDB.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		Label lblTarget= new Label(srcTrgContainer, SWT.NONE);
		lblTarget.setText("Target:");
		
		lblTargetDB = new Label(srcTrgContainer, SWT.NONE);
		lblTargetDB.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
	}
	
	private void createOptions(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(Components.zeroMarginGridLayout(2));
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		// left pad for target name editbox
		Label lblLeftPad = new Label(container, SWT.NONE);
		lblLeftPad.setText("New Target Name:");
		lblLeftPad.setVisible(false);
		lblLeftPad.setLayoutData(DpiGridDataFactory.fillDefaults().hint(SWT.DEFAULT, 0).create());
		
		// right pad for target name editbox
		Label lblRightPad = new Label(container, SWT.NONE);
		lblRightPad.setVisible(false);
		lblRightPad.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 0).create());
		
		// copy mode options
		Label lblCopyMode = new Label(container, SWT.NONE);
		lblCopyMode.setText("Collections Copy Mode:");
		
		copyModes = new Combo(container, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY | SWT.WRAP);
		copyModes.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		copyModes.add("Append to existing target collection");
		copyModes.add("Replace existing target collection");		
		copyModes.add("Create new target collection");
		// The combo indices 0, 1, 2 must match the order of the add() calls above and the mapping
		// in okPressed.
		switch(copyMode) {
			case TRUNCATE : copyModes.select(1); break;
			case CREATE_NEW_TARGET : copyModes.select(2); break;
			default : copyModes.select(0);
		}
		copyModes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				

				// The extra row is rebuilt on every selection: the old widgets are disposed of and
				// fields set to null, because okPressed uses null to tell which row is present.
				if (null != lblHandleId) {
					lblHandleId.dispose();
					lblHandleId = null;
				}
				
				if (null != handleIdOptions) {
					handleIdOptions.dispose();
					handleIdOptions = null;
				}
				
				if (null != lblTargetName) {
					lblTargetName.dispose();
					lblTargetName = null;
				}
				
				if (null != txtTargetName) {
					// The typed name is saved before the text box is disposed of, so switching
					// modes and coming back keeps it.
					targetName = txtTargetName.getText();
					txtTargetName.dispose();
					txtTargetName = null;
				}
				
				if (null != chkApplyToAll) {
					// Apply-to-all is enabled again for append and replace but disabled for
					// create-new, since a new name applies to one collection only.
					chkApplyToAll.setEnabled(true);
				}
				
				if (copyModes.getSelectionIndex() == 0) {
					showDuplIdOptions(container);
				} else if (copyModes.getSelectionIndex() == 2) {
					showTargetName(container);
					if (null != chkApplyToAll) {
						chkApplyToAll.setEnabled(false);
					}
				}
				
				// The parent is laid out too, because adding or removing a row can change the
				// height of the options container.
				container.getParent().layout(true, true);
			}
		});		
		
		// Replace (TRUNCATE) shows neither extra row.
		if (copyMode == CopyMode.APPEND) {
			showDuplIdOptions(container);
		} else if (copyMode == CopyMode.CREATE_NEW_TARGET) {
			showTargetName(container);
			if (null != chkApplyToAll) {
				chkApplyToAll.setEnabled(false);
			}
		}
	}
	
	private Label lblHandleId = null;
	private Combo copyModes = null;									
	private Label lblTargetName;	
	private Text txtTargetName;
	private Button chkApplyToAll = null;
	
	private void showDuplIdOptions(Composite container) {
		lblHandleId = new Label(container, SWT.NONE);
		lblHandleId.setText("Documents Copy Mode:");
		lblHandleId.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		
		handleIdOptions = new Combo(container, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY | SWT.WRAP);
		handleIdOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());		
		handleIdOptions.add(DocumentInsertionMode.OVERWRITE_EXISTING.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.SKIP.toLongDescription());
		handleIdOptions.add(DocumentInsertionMode.ABORT.toLongDescription());
		// Index 0 here is OVERWRITE_EXISTING, which differs from the field default
		// INSERT_WITH_NEW_ID_ON_CLASH; the add() order must match the switch in okPressed.
		handleIdOptions.select(0); // default
	}
	
	private void showTargetName(Composite container) {
		lblTargetName = new Label(container, SWT.NONE);
		lblTargetName.setText("New Target Name:");
		lblTargetName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		
		txtTargetName = new Text(container, SWT.BORDER);
		txtTargetName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		txtTargetName.setText(targetName);
		txtTargetName.setFocus();
	}	
	
	private Font boldFont = null;
	private Label lblCollection;
	
	/** Set the info on the source and target databases to display */
	public void setDatabaseInfo(Connection sourceConnection, String sourceDatabaseName, 
			String sourceCollectionName, Connection targetConnection, String targetDatabaseName) {
		
		// The connections must be non-null; call this before the contents are updated, or the
		// labels will show "null".
		this.sourceConnectionInfo = sourceConnection.getConnectionInfo().getName();
		this.sourceServer = sourceConnection.getShortString();
		this.sourceDatabase = sourceDatabaseName;
		this.sourceCollection = sourceCollectionName;
		
		this.targetConnectionInfo = targetConnection.getConnectionInfo().getName();
		this.targetServer = targetConnection.getShortString();
		this.targetDatabase = targetDatabaseName;
	}
	
	@Override
	protected void updateContents() {
		// Depends on setDatabaseInfo having been called first and on the widgets having been
		// created.
		lblCollection.setText("'" + this.sourceCollection + "' already exists in target DB.");
		
		lblSourceDB.setText(this.sourceDatabase + " @ " + this.sourceConnectionInfo);
		lblSourceDB.setToolTipText(this.sourceServer);		
		
		lblTargetDB.setText(this.targetDatabase + " @ " + this.targetConnectionInfo);
		lblTargetDB.setToolTipText(this.targetServer);
		
		databaseInfoBar.layout(true, true);
	}
	
	/** For the buttons at the button bar */
	protected void createButtonsForButtonBar(Composite parent) {
		// The button bar gets two more columns, for the checkbox and a padding label that grabs
		// the space so that the buttons stay at the right.
		if (this.isShowApplyToAll) {
			((GridLayout)parent.getLayout()).numColumns += 2;
			((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;
			chkApplyToAll = new Button(parent, SWT.CHECK);
			chkApplyToAll.setText("Apply to all remaining name clashes");
			Label padding = new Label(parent, SWT.NONE);
			padding.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		}
		createButton(parent, IDialogConstants.OK_ID, "Copy Collection", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		if (isShowApplyToAll) {
			
			Control c;
			c = super.createButtonBar(parent);
			// The bar is stretched to the full width so that the checkbox sits at the left edge.
			c.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			return c;
		};
		return super.createButtonBar(parent);
	}

	@Override
	protected void okPressed() {
		// Values are read from the widgets only here, because the widgets are disposed of once the
		// dialog closes; on Cancel the getters return the defaults or values set earlier.
		switch(copyModes.getSelectionIndex()) {
			case 0: this.copyMode = CopyMode.APPEND; break;
			case 1: this.copyMode = CopyMode.TRUNCATE; break;
			case 2: this.copyMode = CopyMode.CREATE_NEW_TARGET; break;
		}
		if (handleIdOptions != null) {
			switch(handleIdOptions.getSelectionIndex()) {
				case 0: this.idPolicy = DocumentInsertionMode.OVERWRITE_EXISTING; break;
				case 1: this.idPolicy = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID; break;
				case 2: this.idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH; break;
				case 3: this.idPolicy = DocumentInsertionMode.SKIP; break;
				case 4: this.idPolicy = DocumentInsertionMode.ABORT; break;
			}
		}
		if (txtTargetName != null) {
			this.targetName = txtTargetName.getText();
		}
		if (this.chkApplyToAll != null) {
			this.applyToAll = this.chkApplyToAll.getSelection();
		}
		super.okPressed();
	}

	/** Get the duplicate ID policy for the copy operation */
	public DocumentInsertionMode getIdPolicy() {
		return idPolicy;
	}
	
	public CopyMode getCopyMode() {
		return copyMode;
	}
	
	public String getTargetName() {
		return targetName;
	}
	
	public boolean isApplyToAll() {
		return applyToAll;
	}
	
	public boolean isIndicesCopied() {
		return copyIndices;
	}
	
}
