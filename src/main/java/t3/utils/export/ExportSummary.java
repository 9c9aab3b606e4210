/*
 * Builds the read-only text that sums up the user's export choices on the last wizard page. The
 * wizard's setters store the source details: database, collection, connection text, source kind,
 * query, skip, limit, and an optional free-form source text. The shared ExportOptions supplies the
 * format or insertion mode, the target and the CSV fields. Each time the page becomes visible, the
 * text is rebuilt on the UI thread, so it reflects whatever the setters and options hold at that
 * moment. The page reports itself complete only while it is the current page.
 */
package t3.utils.export;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * @file ExportSummary.java
 *
 * Wizard page for export to summarize user's choices.
 *
 */
public class ExportSummary extends WizardPage {

    private final ExportOptions options;
    private String srcDB, srcCollection;
    /**
     * Starts empty. When it is non-empty, it replaces both the database/collection/connection line
     * and the source-type line in the summary.
     */
    private String sourceInfo = "";

    Composite container;
    private Text text;
    private String srcConnectionInfo;
    private ExportSource exportSource;
    private String query;
    private long skip;
    private long limit;

    public ExportSummary(ExportOptions options) {

        super("Export summary");
        this.options = options;
        setTitle("Export summary");
    }

    public void setSrcDB(String srcDB) {

        this.srcDB = srcDB;
    }

    public void setSrcCollection(String srcCollection) {

        this.srcCollection = srcCollection;
    }

    public void createControl(Composite parent) {

        container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).create());
        text = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        text.setEditable(false);
        text.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .create());
        setControl(container);
        setPageComplete(true);

        // The relayout is deferred to the event loop, so it runs after the new composite is
        // attached and the parent can size it.
        container.getDisplay().asyncExec(() -> {
            container.getParent().layout(true, true);
        });
    }

    /**
     * For CURRENT_RESULT the text starts on a new indented line, and skip and limit are added only
     * when positive. For example, query "{a:1}" with skip 0 and limit 50 gives "Query Result:
     * {a:1}, Limit: 50". Unlisted values fall back to the enum's own text. exportSource must be
     * set first, because a switch on null throws NullPointerException.
     */
    private String makeExportSourceString(ExportSource exportSource) {
        switch(exportSource) {
            case SELECTED_DOCS:
                return "Selected Documents";
            case CURRENT_RESULT:
                StringBuilder res = new StringBuilder("\n    Query Result: " + query);
                if (skip > 0) res.append(", Skip: " + skip);
                if (limit > 0) res.append(", Limit: " + limit);
                return res.toString();
            case ENTIRE_COLLECTION:
                return "Entire Collection";
            default:
                return exportSource.toString();
        }

    }

    private String generateText() {

        ArrayList<String> lines = new ArrayList<>();
        // Strings.isNullOrEmpty treats null and "" alike, so either one falls through to the
        // structured source lines.
        if (!Strings.isNullOrEmpty(sourceInfo)) {
            lines.add(String.format("Export source: %s", sourceInfo));
        } else {
            lines.add(String.format("Export source: %s.%s @ %s", srcDB, srcCollection, srcConnectionInfo));
            lines.add(String.format("Export source type: %s", makeExportSourceString(exportSource)));
        }
        // Any target other than COLLECTION shows the file format. A collection target shows the
        // document insertion mode instead.
        if (options.getTarget() != ExportContainer.COLLECTION)
            lines.add(String.format("Export format: %s", options.getExportFormatString()));
        else
            lines.add(String.format("Export mode: %s", options.getDocumentInsertionMode().toLongDescription()));

        lines.add(String.format("Export target: %s", options.getExportTargetString()));

        // ExportOptions appends its CSV field lines straight into this list, so they come last in
        // the summary.
        options.getCsvFieldsStrings(lines);

        return lines.stream().collect(Collectors.joining("\n"));
    }



    public void setSourceInfo(String sourceInfo) {

        this.sourceInfo = sourceInfo;
    }

    public void setSrcConnectionInfo(String srcConnectionInfo) {

        this.srcConnectionInfo = srcConnectionInfo;
    }

    public void setExportSource(ExportSource exportSource) {

        this.exportSource = exportSource;
    }

    public void setQuery(String query) {

        this.query = query;
    }

    public void setSkip(long skip) {

        this.skip = skip;
    }

    public void setLimit(long limit) {

        this.limit = limit;
    }

    @Override
    public boolean isPageComplete() {
        // Requiring isCurrentPage stops this page from reporting complete while another page is
        // shown, even though setPageComplete(true) was set when the control was created.
        return super.isPageComplete() && isCurrentPage();
    }

    private void updateInfo() {

        // Display.getCurrent() is only non-null on the UI thread, so updateInfo must be called
        // from it. The text may be disposed by the time the queued task runs, hence the check.
        Display.getCurrent().asyncExec(() -> {
            if (text.isDisposed()) return;
            text.setText(generateText());

            container.getParent().layout(true, true);
        });
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The text is refreshed before super.setVisible shows the page. The rebuild itself
            // still runs later, from the event queue.
            updateInfo();
        }
        super.setVisible(b);
    }
}
