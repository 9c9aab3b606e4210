/*
 * A wizard dialog that tells the export wizard its current page on each refresh, and afterwards
 * releases the target connection unless a collection export finished.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * @file ExportWizardDialog.java
 *
 * Export document's wizard dialog box.
 *
 */
public class ExportWizardDialog extends WizardDialog {

	public ExportWizardDialog(Shell parentShell, ExportWizard wizard) {

		super(parentShell, wizard);
	}

	@Override
	public int open() {

		int res = super.open();
		ExportWizard exportWizard = getExportWizard();
		// 0 is the OK code. Cancelling, or finishing with a non-collection target, closes the
		// target connection; it stays open only after a finished collection export.
		if ((res != 0) || (exportWizard.getOptions().getTarget() != ExportContainer.COLLECTION))
			exportWizard.closeTargetConnection();

		return res;
	}

	@Override
	protected void update() {

		// Recorded before super.update, which refreshes the buttons through the wizard's
		// canFinish.
		getExportWizard().setCurrentPage(getCurrentPage());
		super.update();
	}

	private ExportWizard getExportWizard() {
		return (ExportWizard) this.getWizard();
	}

}
