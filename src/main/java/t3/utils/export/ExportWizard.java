/*
 * Runs the export wizard: it builds the pages, decides which page follows which, and passes source
 * details to the summary page. getNextPage does the routing. The source page leads to format,
 * which leads to CSV options then fields then target, to JSON options and whatever that page
 * returns, or to collections. Target and collections both lead to the summary. Leaving a page has
 * side effects: skip, limit and source kind are read, CSV fields are copied into the options, the
 * target or collections page stores its choice, and a schema scan starts before the CSV options
 * page. The configuration setters take effect only if called before addPages, which copies their
 * values into the pages.
 */
package t3.utils.export;

import java.util.Collection;
import java.util.function.Supplier;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

/**
 * @file ExportWizard.java
 *
 * Wizard for export.
 *
 */
public class ExportWizard extends Wizard {

    /**
     * Static, so one ExportOptions is shared by every wizard instance and keeps earlier choices
     * between exports. ExportTargetPage reads it to restore the previous target.
     */
    private static final ExportOptions options = new ExportOptions();

    private ExportSrcPage srcPage;
    private ExportFormatPage formatPage;
    private ExportCollectionsPage collectionsPage;
    private ExportTargetPage targetPage;
    private ExportCSVOptions csvOptionsPage;
    private ExportJsonOptions jsonOptionsPage;
    private ExportCSVFields csvFieldsPage;
    private ExportSummary summaryPage;

    private final ConnectionManager connectionManager;

    private final SchemaScanner schemaScanner;

    private Connection srcConnection;
    private ExportSource exportSource;
    private String srcConnectionInfo;

    private String srcDatabase;
    private String srcCollection;

    // passed on to the source page as its collection export mode
    private boolean isExportCollectionMode = false;
    // passed on to the source page as its result export mode
    private boolean isResultExportMode = false;

    // passed on to the source page to preselect the selected documents option
    private boolean isPreselectSelectedDocs = false;

    // if true - show skip and limit options
    private boolean isShowSkipAndLimit = true;

    // if true - CSV export format would be enabled
    private boolean isCSVExportEnabled = true;

    // call this getter to retrieve the current set of query results (if present)
    private Supplier<QueryResult> resultGetter;

    private int skip = 0;
    private int limit = 0;
    private String query = "";
    private String srcText = "";
    private Collection<Document> sampleDocs = null;

    /**
     * Starts empty. startSchemaScan returns early once it holds fields, so sample documents are
     * scanned only once per wizard.
     */
    protected Document schemaDoc = new Document(); // document to hold consolidated schema scan info.

    /**
     * Set by ExportWizardDialog.update on every dialog refresh; canFinish compares against it.
     */
    private IWizardPage currentPage;

    public ExportWizard(ConnectionManager connectionManager, SchemaScanner schemaScanner, Connection connection, String srcDatabase, String srcCollection, Supplier<QueryResult> resultGetter) {

        this.connectionManager = connectionManager;
        this.schemaScanner = schemaScanner;
        // The connection text is empty when there is no connection or it carries no connection
        // info.
        if (connection != null && connection.getConnectionInfo() != null)
            this.srcConnectionInfo = connection.getShortString();
        else
            this.srcConnectionInfo = "";
        this.srcConnection = connection;
        this.srcDatabase = srcDatabase;
        this.srcCollection = srcCollection;
        this.resultGetter = resultGetter;
    }

    @Override
    public String getWindowTitle() {

        return "Export Data";
    }

    @Override
    public void addPages() {

        // Source settings are copied into the page here. Changing the wizard's skip, limit, query
        // or flags after this point does not reach the page.
        srcPage = new ExportSrcPage(srcDatabase, srcCollection, srcConnectionInfo);
        srcPage.setLimit(limit);
        srcPage.setSkip(skip);
        srcPage.setExportCollectionMode(isExportCollectionMode);
        srcPage.setResultExportMode(isResultExportMode);
        srcPage.setPreselectSelectedDocs(isPreselectSelectedDocs);
        srcPage.setShowSkipAndLimit(isShowSkipAndLimit);
        srcPage.setQuery(query);
        srcPage.setSrcText(srcText);

        formatPage = new ExportFormatPage(options, isCSVExportEnabled);
        targetPage = new ExportTargetPage(options);
        csvOptionsPage = new ExportCSVOptions(options);
        jsonOptionsPage = new ExportJsonOptions(options);
        csvFieldsPage = new ExportCSVFields();
        collectionsPage = new ExportCollectionsPage(options, connectionManager);
        summaryPage = new ExportSummary(options);

        summaryPage.setSrcDB(srcDatabase);
        summaryPage.setSrcCollection(srcCollection);
        // When srcText is non-empty, the summary shows it instead of database, collection and
        // connection.
        summaryPage.setSourceInfo(srcText);
        summaryPage.setSrcConnectionInfo(srcConnectionInfo);
        summaryPage.setQuery(query);

        // Forward navigation is decided by getNextPage, not by the order in which pages are added.
        addPage(srcPage);
        addPage(formatPage);
        addPage(csvOptionsPage);
        addPage(jsonOptionsPage);
        addPage(csvFieldsPage);
        addPage(targetPage);
        addPage(collectionsPage);
        addPage(summaryPage);
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {

        // Re-read every time Next is pressed on the source page, so changes made after going Back
        // still reach the summary.
        if (page == srcPage) {
            skip = srcPage.getSkip();
            limit = srcPage.getLimit();
            exportSource = srcPage.getCurrExportSource();
            summaryPage.setSkip(skip);
            summaryPage.setLimit(limit);
            summaryPage.setExportSource(exportSource);
            return formatPage;
        } else if (page == formatPage) {
            IWizardPage nextPage = formatPage.handleNext(jsonOptionsPage, csvOptionsPage, collectionsPage);
            // The schema scan starts only when the CSV route is taken, so the fields page can be
            // filled before it is reached.
            if (nextPage == csvOptionsPage)
                startSchemaScan();
            return nextPage;
        } else if (page == csvOptionsPage) {
            return csvFieldsPage;
        } else if (page == jsonOptionsPage) {
            return jsonOptionsPage.handleNext(targetPage);
        } else if (page == csvFieldsPage) {
            // The chosen fields are copied into the shared options only when leaving the fields
            // page.
            options.setCsvFields(csvFieldsPage.getChosenFields());
            return targetPage;
        } else if (page == targetPage) {
            targetPage.handleNext();
            return summaryPage;
        } else if (page == collectionsPage) {
            collectionsPage.handleNext();
            return summaryPage;
        } else {
            // The assert is checked only when assertions are enabled. Otherwise any page not
            // listed above also gets null, meaning no next page.
            assert page == summaryPage;
            return null;
        }
    }

    @Override
    public boolean canFinish() {

        // Finishing is only possible on the summary page.
        return currentPage == summaryPage;
    }

    @Override
    public boolean performFinish() {

        // No work is done here. Returning true closes the dialog, and the choices stay in the
        // options and in the getters.
        return true;
    }

    @Override
    public boolean needsProgressMonitor() {
        return false;
    }

    void setCurrentPage(IWizardPage currentPage) {
        this.currentPage = currentPage;
    }

    public void setExportCollectionMode(boolean isExportCollectionMode) {
        this.isExportCollectionMode = isExportCollectionMode;
    }

    public void setResultExportMode(boolean isResultExportMode) {
        this.isResultExportMode = isResultExportMode;
    }

    public void setPreselectSelectedDocs(boolean isPreselectSelectedDocs) {
        this.isPreselectSelectedDocs = isPreselectSelectedDocs;
    }

    public void showSkipAndLimit(boolean showSkipAndLimit) {
        isShowSkipAndLimit = showSkipAndLimit;
    }

    public ExportOptions getOptions() {
        return options;
    }

    /**
     * Delegates to the collections page, so it needs addPages to have run first.
     */
    public Connection getTargetConnection() {
        return collectionsPage.getTargetConnection();
    }

    public void closeTargetConnection() {
        collectionsPage.closeTargetConnection();
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSampleDocs(Collection<Document> sampleDocs) {
        this.sampleDocs = sampleDocs;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ExportSource getExportSource() {
        return exportSource;
    }

    public void setCSVExportEnabled(boolean CSVExportEnabled) {
        isCSVExportEnabled = CSVExportEnabled;
    }

    public void setSourceText(String text) {
        srcText = text;
    }

    /**
     * Tries three sources in priority order: the given sample documents, scanned synchronously;
     * the current query result; or a fresh read from the database. If the scanner is missing or
     * not done, no scan starts and the fields page gets nothing from here.
     */
    private void startSchemaScan() {

        Logger.debug("Start schema scan");
        if (schemaDoc.getFields().size() > 0) return;

        if (sampleDocs != null && sampleDocs.size() > 0) {
            Logger.debug("Scanning the sample docs");
            schemaDoc = SchemaScanner.scan(sampleDocs, false);
            csvFieldsPage.schemaScanDone(schemaDoc, false);

        } else if (schemaScanner != null && schemaScanner.isDone()) {
            // resultGetter must be non-null on this path.
            QueryResult result = resultGetter.get();
            // Reads from the database when there is no result, when the result is projected but
            // the whole collection is exported, or when the result holds no documents. The number
            // of documents read comes from the application properties.
            if ((result == null) || (result.hasProjection() && exportSource == ExportSource.ENTIRE_COLLECTION)
                    || (result.getDocsContainer().getDocuments().size() == 0)) {
                Logger.debug("hitting DB");
                schemaScanner.readAndScanDocuments(srcConnection, srcDatabase, srcCollection, AppProperties.INSTANCE.getInitNumDocsInDocsView(), csvFieldsPage);
            } else {
                Logger.debug("Analyzing result set");
                schemaScanner.scanAsync(result.getDocsContainer().getDocuments(), csvFieldsPage);
            }
        }
    }
}
