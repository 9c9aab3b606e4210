/*
 * Runs a two-page CSV import wizard. One CsvOptions instance, with isLeaveNullEmpty set to false,
 * is created here and passed to both pages, so settings changed on the first page are seen by the
 * second. Finish does nothing else; callers read getCsvOptions and getFilePath afterwards.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

import t3.utils.DBValueConverter;

public class ImportCSVWizard extends Wizard {

    protected CSVPageOne pageOne;
    protected CSVPageTwo pageTwo;
    private final String filePath;
    private DBValueConverter converter;
    private CsvOptions csvOptions = new CsvOptions();

    public ImportCSVWizard(String filePath, DBValueConverter converter) {
        super();
        csvOptions.isLeaveNullEmpty = false;
        this.filePath = filePath;
        this.converter = converter;
    }

    @Override
    public String getWindowTitle() {
        return "Import CSV Data";
    }

    @Override
    public void addPages() {
        pageOne = new CSVPageOne(this.filePath, this.csvOptions);
        pageTwo = new CSVPageTwo(this.filePath, this.converter, this.csvOptions);
        // Page two counts as complete from the start.
        pageTwo.setPageComplete(true);

        addPage(pageOne);
        addPage(pageTwo);
    }

    @Override
    public boolean performFinish() {
        // Closes the wizard with success and does nothing more.
        return true;
    }

	public CsvOptions getCsvOptions() {
		return csvOptions;
	}

	public String getFilePath() {
		return this.filePath;
	}
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
    	IWizardPage nextPage = super.getNextPage(page);
        return nextPage;
    }

    @Override
    public boolean needsProgressMonitor() {
        return false;
    }
}
