/*
 * Shows a read-only text summary of the import, built from values passed in through the setters.
 * The text is regenerated each time the page becomes visible, on a later turn of the UI event
 * loop, so it reflects any setter called before that point. The page reports itself complete only
 * while it is the current page.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ImportSummary extends WizardPage {

	private String targetDatabase;
	private String targetCollection;
	private String targetConnectionInfo;
	private String sourceDatabase;
	private String sourceCollection;
	private ExportContainer importSource;
	private DocumentInsertionMode importMode;
	private ExportFormat importFormat;
	private String sourcePath;
	Composite container;
	private Text text;
	/**
	 * Must be set through setCSVOptions before the summary is shown when the format is CSV, since
	 * the CSV text reads its fields directly.
	 */
	private CsvOptions csvOptions = null;
	private String sourceConnectionInfo;

	public ImportSummary() {
		super("Import summary");
		setTitle("Import summary");
	}

	public void setTargetDatabase(String targetDatabase) {
		this.targetDatabase = targetDatabase;
	}
	
	public void setTargetCollection(String targetCollection) {
		this.targetCollection = targetCollection;
	}
	
	public void setTargetConnectionInfo(String targetConnectionInfo) {
		this.targetConnectionInfo = targetConnectionInfo;
	}
	
	public void setSourceDatabase(String sourceDatabase) {
		this.sourceDatabase = sourceDatabase;
	}
	
	public void setSourceCollection(String sourceCollection) {
		this.sourceCollection = sourceCollection;
	}

	public void setImportSource(ExportContainer importSource) {
		this.importSource = importSource;
	}
		
	public void setImportMode(DocumentInsertionMode importMode) {
		this.importMode = importMode;
	}
	
	public void setImportFormat(ExportFormat importFormat) {
		this.importFormat = importFormat;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		
		container.setLayoutData(
				DpiGridDataFactory.swtDefaults()
				                  .create());
		container.setLayout( 
				DpiGridLayoutFactory.swtDefaults()
				                    .numColumns(2)
				                    .margins(10, 10)
				                    .create());
		
		text = new Text(container, SWT.BORDER | SWT.V_SCROLL);
		text.setEditable(false);
		text.setLayoutData(
				DpiGridDataFactory.swtDefaults()
								  .align(SWT.FILL, SWT.FILL)
								  .grab(true, true)
								  .create());
		
		setControl(container);
		setPageComplete(true);
		// Deferred to a later turn of the event loop, after createControl has returned and the
		// control is attached, so the parent layout includes it.
		container.getDisplay().asyncExec(() -> {
			container.getParent().layout(true, true);
		});
	}
	
	private String makeImportSourceString(ExportContainer importContainer) {
		// A null source yields an empty string; FILE shows the path, and COLLECTION shows
		// database.collection @ connection, for example "shop.orders @ localhost".
		if (importContainer == null) return "";
		switch (importContainer) {
		case  CLIPBOARD : return "Clipboard";
		case FILE : return sourcePath;
		case COLLECTION : return sourceDatabase + "." + sourceCollection + " @ " + sourceConnectionInfo;
		}
		return "";
	}
	
	private String makeImportFormatString(ExportFormat format) {
		// Switching on a null format throws, so a format must be set before the text is generated.
		switch (format) {
		// The start line is shown one-based: skipLines 0 prints 1 and skipLines 2 prints 3; the
		// two structure flags are negated so the text reads as positive options.
		case CSV: return String.format("CSV Format\n"
									 + "    delimiter: %c\n"
									 + "    encapsulator: %c\n"
									 + "    escape control charachters: %b\n"
									 + "    make empty fields null: %b\n"
									 + "    detect arrays: %b\n"
									 + "    infer document structure: %b\n"
									 + "    trim leading spaces: %b\n"
									 + "    trim trailing spaces: %b\n"
									 + "    start import from line: %d",
									csvOptions.delimiter, 
									csvOptions.encapsulator, 
									csvOptions.isEscapeControlChars,
									csvOptions.isLeaveNullEmpty, 
									!csvOptions.noArrays, 
									!csvOptions.noNestedFields, 
									csvOptions.trimLeadingSpaces, 
									csvOptions.trimTrailingSpaces, 
									csvOptions.skipLines+1);
		case JSON_MONGO_SHELL : return "JSON Mongo Shell Format";
		case JSON_MONGOEXPORT : return "JSON Mongo Export Format";			
		}
		// Reached for any format not handled above, and prints its toString form.
		return format.toString();
	}
	
	private String generateText() {
		final ArrayList<String> lines = new ArrayList<>();
		lines.add(String.format("Import target: %s.%s @ %s", targetDatabase, targetCollection, targetConnectionInfo));
		lines.add(String.format("Import source: %s", makeImportSourceString(importSource)));
		// importMode and importFormat must both be non-null here, since each is dereferenced.
		lines.add(String.format("Import mode: %s", importMode.toLongDescription()));
		lines.add(String.format("Import format: %s", makeImportFormatString(importFormat)));
		if (importFormat.equals(ExportFormat.CSV)) {
			lines.add("\nSelected CSV fields:");
			for (int i = 0; i < csvOptions.csvHeaders.size(); i++) {
				// A header is listed only if neither skipFields nor ignoredFields marks it; both
				// arrays need at least as many entries as csvHeaders.
				if (!csvOptions.skipFields[i] && !csvOptions.ignoredFields[i]) {
					lines.add("    " + csvOptions.csvHeaders.get(i));
				}
			}
		}
		final String nl = "\n";	
		return lines.stream().collect(Collectors.joining(nl));
	}

	public void setCSVOptions(CsvOptions csvOptions) {
		this.csvOptions = csvOptions;
	}

	public void setSourceConnectionInfo(String sourceConnectionInfo) {
		this.sourceConnectionInfo = sourceConnectionInfo;
	}
	
	@Override
	public boolean isPageComplete() {
		// Adding isCurrentPage makes the page incomplete whenever another page is showing, even
		// though the stored flag is true.
		return super.isPageComplete() && isCurrentPage();
	}
	
	private void updateInfo() {
		// Display.getCurrent is non-null only on the UI thread, so this must be called from there;
		// the deferred update runs after super.setVisible and skips a disposed text widget.
		Display.getCurrent().asyncExec(() -> {
			if (text.isDisposed()) return;
			text.setText(generateText());
			container.getParent().layout(true, true);
			setPageComplete(true);
		});
	}
	
	@Override
	public void setVisible(boolean b) {
		if (b) {
			updateInfo();
		}
		super.setVisible(b);
	}
	
}
