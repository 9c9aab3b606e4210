/*
 * Routes a data import through a wizard whose next page depends on earlier choices. It starts on
 * an options page, then goes either to a collection picker or to a file-source page, then through
 * two CSV pages for CSV, and ends on a summary page. getNextPage picks the following page and also
 * copies the choices gathered so far into wizard fields and onto the summary, so the summary is
 * filled from whichever branch led to it. Finishing is allowed only on the summary, which relies
 * on setCurrentPage being kept up to date; performFinish itself does no work, and the getters
 * expose the collected choices.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Wizard leading through the phases of data import.
 */
public class ImportDocumentsWizard extends Wizard {
	private final ConnectionManager connectionManager;
	private ExportContainer importSource;
	private ExportFormat importFormat;
	/**
	 * Empty when the CSV pages are created; they receive the real path through setFilePath once
	 * the source page is left.
	 */
	private String sourceFilePath = "";
	private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
	
	protected String sourceDatabase = "";
	protected String sourceCollection = "";
	protected String sourceConnectionInfo = "";
	protected String targetConnectionInfo;
	protected String targetDatabase;
	protected String targetCollection;

	private ImportOptionsPage importOptionsPage;
	private ImportSourcePage importSourcePage;
	private CSVPageOne csvPageOne;
	private CSVPageTwo csvPageTwo;
	private ImportCollectionPage collectionPage;
	private ImportSummary importSummary;
	private DBValueConverter converter;
	/**
	 * A single instance handed to both CSV pages, to the summary and to getCsvOptions.
	 */
	private CsvOptions csvOptions;
	/**
	 * Changed only through setCurrentPage; canFinish compares it with the summary page.
	 */
	private IWizardPage currentPage;

	public ImportDocumentsWizard(ConnectionManager connectionManager,
			String targetConnectionInfo, String targetDatabase, String targetCollection,
			DBValueConverter converter) {
		this.converter = converter;
		this.connectionManager = connectionManager;
		this.targetConnectionInfo = targetConnectionInfo;
		this.targetDatabase = targetDatabase;
		this.targetCollection = targetCollection;
		this.csvOptions = new CsvOptions();
	}

	@Override
	public void addPages() {

		importOptionsPage = new ImportOptionsPage("Import Options");
		importOptionsPage.setTargetDatabase(this.targetDatabase);
		importOptionsPage.setTargetCollection(this.targetCollection);
		importOptionsPage.setTargetConnectionInfo(this.targetConnectionInfo);
		
		importSourcePage = new ImportSourcePage();

		csvPageOne = new CSVPageOne(sourceFilePath, this.csvOptions);
		csvPageTwo = new CSVPageTwo(sourceFilePath, this.converter, this.csvOptions);

		collectionPage = new ImportCollectionPage(connectionManager);

		importSummary = new ImportSummary();
		importSummary.setTargetDatabase(this.targetDatabase);
		importSummary.setTargetCollection(this.targetCollection);
		importSummary.setTargetConnectionInfo(this.targetConnectionInfo);

		// Sets the registration order only; getNextPage decides the actual navigation.
		addPage(importOptionsPage);
		addPage(importSourcePage);
		addPage(csvPageOne);
		addPage(csvPageTwo);
		addPage(collectionPage);
		addPage(importSummary);
	}

	@Override
	public boolean performFinish() {
		// Returns true without importing anything, so the wizard closes and the caller reads the
		// getters.
		return true;
	}

	@Override
	public boolean needsProgressMonitor() {
		return false;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Leaving the options page stores its mode, format and source; a non-null source is
		// expected to be COLLECTION and leads to the collection picker, while null means a file
		// import.
		if (page == importOptionsPage) {
			currDocumentInsertionMode = importOptionsPage.getCurrDocumentInsertionMode();
			importFormat = importOptionsPage.getImportFormat();
			importSource = importOptionsPage.getImportSource();
			
			if (importSource != null) {
				assert importSource == ExportContainer.COLLECTION;
				return collectionPage;
			} else {
				importSourcePage.setImportFormat(importFormat);
				return importSourcePage;
			}
		
		} else if (page == importSourcePage) {
			
			importSource = importSourcePage.getImportSource();
			sourceFilePath = importSourcePage.getSourceFilePath();
			
			// CSV input gets both CSV pages pointed at the chosen file; other formats go straight
			// to the summary.
			if (importFormat == ExportFormat.CSV) {
				csvPageOne.setFilePath(sourceFilePath);
				csvPageTwo.setFilePath(sourceFilePath);
				return csvPageOne;
				
			} else {
				importSummary.setImportSource(importSource);
				importSummary.setImportMode(currDocumentInsertionMode);
				importSummary.setImportFormat(importFormat);
				importSummary.setSourcePath(sourceFilePath);
				return importSummary;
			}
	
		} else if (page == csvPageOne) {
			
			return csvPageTwo;
		
		} else if (page == csvPageTwo) {
			
			// The summary receives the shared CSV options only on this CSV branch.
			importSummary.setImportSource(importSource);
			importSummary.setImportFormat(importFormat);
			importSummary.setImportMode(currDocumentInsertionMode);
			importSummary.setSourcePath(sourceFilePath);
			importSummary.setCSVOptions(csvOptions);
			return importSummary;
		
		} else if (page == collectionPage) {
			sourceCollection = collectionPage.getSourceCollection();
			sourceDatabase = collectionPage.getSourceDatabase();
			Connection sourceConnection = collectionPage.getSourceConnection();
			if (sourceConnection != null) {
				// Connection info is recorded only when a source connection was chosen; otherwise
				// the previous value, initially empty, is kept.
				sourceConnectionInfo = sourceConnection.getConnectionInfo().toString();
			}
			
			// A copy from a collection is shown as JSON_MONGO_SHELL and COLLECTION, whatever
			// format was chosen on the options page.
			importSummary.setImportFormat(ExportFormat.JSON_MONGO_SHELL);
			importSummary.setImportSource(ExportContainer.COLLECTION);
			importSummary.setImportMode(currDocumentInsertionMode);
			
			importSummary.setSourceConnectionInfo(sourceConnectionInfo);
			importSummary.setSourceCollection(sourceCollection);
			importSummary.setSourceDatabase(sourceDatabase);
			return importSummary;

		} else {
			assert page == importSummary;	
		}
		// The summary is the last page, so returning null ends the navigation there.
		return null;
	}

	@Override
	public boolean canFinish() {
		// Finishing depends on setCurrentPage having been called with the summary page.
		return currentPage == importSummary;
	}

	void setCurrentPage(IWizardPage currentPage) {
		this.currentPage = currentPage;
	}

	public ExportContainer getImportSource() {
		return importSource;
	}

	public ExportFormat getImportFormat() {
		return importFormat;
	}

	public String getSourceFilePath() {
		return sourceFilePath;
	}

	public DocumentInsertionMode getDuplicateIdPolicy() {
		return currDocumentInsertionMode;
	}

	public String getSourceDatabase() {
		return sourceDatabase;
	}

	public String getSourceCollection() {
		return sourceCollection;
	}

	/**
	 * Delegates to the collection page, so addPages must have run before this is called.
	 */
	public Connection getSourceConnection() {
		return collectionPage.getSourceConnection();
	}

	public void closeSourceConnection() {
		collectionPage.closeSourceConnection();
	}

	public CsvOptions getCsvOptions() {
		return csvOptions;
	}
	
}
