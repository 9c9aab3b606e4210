package t3.utils.export;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for showing import wizard.
 */
public class ImportWizardDialog extends WizardDialog {

	public ImportWizardDialog(Shell parentShell, ImportDocumentsWizard wizard) {
		super(parentShell, wizard);
	}
		
	/**
	 * Open method showing the dialog
	 * 
	 * @return the return code
	 */
	@Override
	public int open() {
		// Blocks until the dialog closes; zero means the user finished.
		int res = super.open();

		ImportDocumentsWizard	exportDocumentsWizard = getImportWizard();
		
		// cancelled, or the source is not another collection
		if (res != 0 || exportDocumentsWizard.getImportSource() != ExportContainer.COLLECTION ) {
			// The source connection stays open only when the wizard finished with a collection
			// source, as that import still needs it.
			exportDocumentsWizard.closeSourceConnection();
		}

		return res;
	}

	// update the current page for the import wizard
	@Override
	protected void update() {
		// The wizard is told the current page before super.update, so its state is correct when
		// buttons are refreshed.
		getImportWizard().setCurrentPage(getCurrentPage());
		super.update();
	}
	
	private ImportDocumentsWizard getImportWizard() {
		return ((ImportDocumentsWizard)getWizard());
	}
}
