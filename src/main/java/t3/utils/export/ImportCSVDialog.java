/*
 * Previews how a CSV file will import under the current CsvOptions, in a modal dialog that shows a
 * table of raw rows, a table listing each header, and a JSON preview of the converted documents.
 * The controls built in createCsvOptions write into the shared csvOptions object. Delimiter and
 * qualifier edits call refreshPreviews, which disposes the old columns and rows, reopens the file
 * through reinitImporter and rebuilds every preview. updateTableCSVPreview sets the headers field
 * that updateConfigTable needs, so it must run first. Callers read the chosen options and path
 * through the getters after the dialog closes.
 */
package t3.utils.export;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.StringHelpers;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ImportCSVDialog extends SmartSizeDialogBase {

	private final String filePath;
	private JsonEditor jsonPreview;
	private String jsonText = "";
	/**
	 * Shared, mutable options: the controls change its fields in place, and each new importer is
	 * built with this same object.
	 */
	private CsvOptions csvOptions = new CsvOptions();


	/**
	 * Replaced by every preview update, because each read consumes its reader; the constructor
	 * leaves it null when the file cannot be opened.
	 */
	private DocumentImporterFromCSVBuffer importerFromCSV = null;
	/**
	 * Caps both the raw rows shown in the table and the documents serialized into the JSON
	 * preview.
	 */
	private final int previewLimit = 1000;


	private Table previewFieldsTable;
	private Composite containerTable;
	private Composite containerConfigTable;
	private Table previewConfigTable;

	private DBValueConverter converter;
	/**
	 * Set by updateTableCSVPreview and cleared by refreshPreviews; while it is null,
	 * updateConfigTable adds nothing.
	 */
	private ArrayList<String> headers;

	public ImportCSVDialog(Shell parentShell, DBValueConverter converter, String filePath) {
		super(parentShell);

		this.converter = converter;
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setShellText("Import CSV Documents");

		this.filePath = filePath;

		// The file is opened here only as a first attempt; a failure is swallowed, and the
		// previews reopen the file anyway through reinitImporter.
		try {
			importerFromCSV = new DocumentImporterFromCSVBuffer(new FileReader(filePath), csvOptions);
		} catch (IOException ex) {
			importerFromCSV = null;
		}
	}

	public CsvOptions getCsvOptions() {
		return this.csvOptions;
	}

	public String getSourceFilePath() {
		return this.filePath;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "Import", true);
		// Import stays enabled whether or not any preview could be built.
		getButton(OK).setEnabled(true);
		createButton(parent, CANCEL, "Cancel", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(600, 175).create());
		// Three equal columns: the raw-row table, the field table and the JSON preview each take
		// one cell, in the order they are created below.
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(true).spacing(10, 10).margins(10, 10).create());

		final Label info = new Label(container, SWT.NONE);
		info.setText("Set the delimiters for your data. You can see in the preview window the results of import.");
		info.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(false, false).create());

		final Composite delimiters = new Composite(container, SWT.NONE);
		delimiters.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(false, false).create());
		delimiters.setLayout(Components.zeroMarginGridLayout(2));

		createCsvOptions(delimiters);

		createTableCSVPreview(container);
		createConfigTable(container);
		createJsonPreview(container);

		container.pack(true);

		return container;
	}

	@Override
	protected void updateContents() {

		// The table preview must run before updateConfigTable, because it fills headers; the JSON
		// preview does not depend on either.
		updateJsonPreview(previewLimit);
		updateTableCSVPreview();
		updateConfigTable();

		super.updateContents();
	}

	protected void createTableCSVPreview(Composite container) {
		final Composite containerPreviewTable = new Composite(container, SWT.NONE);
		containerPreviewTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		containerPreviewTable.setLayout(Components.zeroMarginGridLayout(2));

		// This composite holds only the table, so that a TableColumnLayout can be set on it later;
		// that layout sizes a composite's single table.
		containerTable = new Composite(containerPreviewTable, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		previewFieldsTable = new Table(containerTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		previewFieldsTable.setHeaderVisible(true);
		previewFieldsTable.setLinesVisible(true);
	}

	protected void createConfigTable(Composite container) {
		containerConfigTable = new Composite(container, SWT.NONE);
		containerConfigTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		containerConfigTable.setLayout(Components.zeroMarginGridLayout(2));

		previewConfigTable = new Table(containerConfigTable, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		previewConfigTable.setHeaderVisible(true);
		previewConfigTable.setLinesVisible(true);
	}

	protected void updateConfigTable() {

		// Null when no table preview has read headers since the last refresh, so there are no
		// fields to list.
		if (headers == null) return;

		final TableColumnLayout tableColumnLayout = new TableColumnLayout();

		TableColumn col0 = new TableColumn(previewConfigTable, SWT.NULL);
		col0.setText("Field Name");
		tableColumnLayout.setColumnData(col0, new ColumnWeightData(5));

		TableColumn col1 = new TableColumn(previewConfigTable, SWT.NULL);
		col1.setText("Type");
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(5));

		TableColumn col2 = new TableColumn(previewConfigTable, SWT.NULL);
		col2.setText("Include");
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(5));
		 // Each header gets one row, and its type and include cells are fixed text.
		 for ( int i = 0; i < headers.size(); i++ ) {
			TableItem item = new TableItem(previewConfigTable, SWT.NULL);
			item.setText(0, headers.get(i));
			item.setText(1, "String");
			item.setText(2, "Include");
		}


		// Columns are packed, then the TableColumnLayout with equal weights of 5 gives each column
		// a third of the width.
		for (int i = 0; i < 3; i++) {
			previewConfigTable.getColumn(i).pack();
		}
		containerConfigTable.setLayout(tableColumnLayout);
	}


	private void updateTableCSVPreview() {
		updateTableCSVPreview(previewLimit);
	}

	/**
	 * Shows at most limit rows, with one column per header. A row with fewer cells than there are
	 * headers fills only the cells it has.
	 */
	private void updateTableCSVPreview(int limit) {

		try {
			reinitImporter();
			// Headers are read only after init on the fresh importer; if reading fails before
			// this, headers stays as it was, which is null after refreshPreviews.
			headers = importerFromCSV.getHeaders();

			final TableColumnLayout tableColumnLayout = new TableColumnLayout();

			for (int i = 0; i < headers.size(); i++) {
				TableColumn col = new TableColumn(previewFieldsTable, SWT.NULL);
				col.setText(headers.get(i));
				// Weight 1 for every column, so header columns share the width equally.
				tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
			}
			List<List<String>> rows = importerFromCSV.getNRowsOrLess(limit);
			for (int i = 0; i < rows.size(); i++) {
				TableItem item = new TableItem(previewFieldsTable, SWT.NULL);
				// The loop stops at the shorter of headers and row: with 3 headers, a 2-cell row
				// fills cells 0 and 1 and leaves cell 2 blank, and a 4-cell row drops its fourth
				// cell.
				for (int j = 0; j < headers.size() && j < rows.get(i).size(); j++) {
					item.setText(j, rows.get(i).get(j));
				}
			}

			for (int i = 0; i < headers.size(); i++) previewFieldsTable.getColumn(i).pack();
			// Applying the column layout replaces the layout the composite had before.
			containerTable.setLayout(tableColumnLayout);
		} catch (IOException e) {}

	}

	private void updateJsonPreview(int limit) {
		try {
			// A new importer is needed for each preview, because readNDocuments advances the
			// previous one's reader.
			reinitImporter();

			// wipe previous preview
			jsonText = "";

			// Yields up to limit documents; each one is serialized by the converter's JSON
			// serializer onto its own line.
			List<Document> docs = importerFromCSV.readNDocuments(limit);
			docs.forEach(doc -> {
				jsonText += converter.getJsonSerializer().serialize(doc).text + "\n";
			});
			// Runs only when every document serialized; on any exception the editor keeps its
			// previous text.
			updateJsonContent();
		} catch (Exception e1) {
			// nothing to do;
		}

	}

	private void createJsonPreview(Composite container) {
		jsonPreview = new JsonEditor(container, SWT.NONE, 21, null);
		jsonPreview.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
	}

	private void updateJsonContent() {
		// jsonPreview is null until createJsonPreview has run.
		if (jsonPreview == null || jsonText == null) return;
		IDocument document = jsonPreview.getDocument();
		document.set(jsonText);
	}


	private void reinitImporter() throws IOException {
		// Opens a new FileReader on every call, and init must run before headers, rows or
		// documents are read.
		importerFromCSV = new DocumentImporterFromCSVBuffer(new FileReader(filePath), csvOptions);
		importerFromCSV.init();
	}

	private void refreshPreviews() {
		previewFieldsTable.removeAll();
		// The updates always add new columns and items, so without this disposal the old columns
		// would pile up beside the new ones.
		for (TableColumn col : previewFieldsTable.getColumns()) col.dispose();
		previewConfigTable.removeAll();
		for (TableColumn col : previewConfigTable.getColumns()) col.dispose();
		// Cleared so that a failed table read leaves the field table empty instead of listing the
		// old headers.
		headers = null;
		updateJsonPreview(previewLimit);
		updateTableCSVPreview();
		updateConfigTable();
		// layout(true) applies the newly set TableColumnLayouts to the rebuilt columns.
		containerTable.layout(true);
		containerConfigTable.layout(true);
	}

	/**
	 * Builds the delimiter, text qualifier and checkbox controls. Each one writes straight into
	 * csvOptions; changes to the delimiter and text qualifier also refresh the previews.
	 */
	private void createCsvOptions(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).create());
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, false).create());

		// Composite 1: delimiter chooser
		final Composite containerDelims = new Composite(container, SWT.NONE);
		containerDelims.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
		containerDelims.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

		final Label lblSep = new Label(containerDelims, SWT.NONE);
		lblSep.setText("Delimiter:");
		final Combo comboDelims = new Combo(containerDelims, SWT.DROP_DOWN);
		comboDelims.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		comboDelims.add(",");
		comboDelims.add(";");
		comboDelims.add("TAB (\\t)");
		comboDelims.add("Space");
		comboDelims.add("/");
		comboDelims.add("-");
		comboDelims.add(".");
		// Starts at a comma; the modify listener maps this text to the delimiter.
		comboDelims.setText(",");
		comboDelims.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index -1 means text typed in by the user, which the modify listener handles.
				// Index 2 and index 3 are labels that stand for a tab and a space. Any other item
				// is used by its first character: selecting ";" gives ';'.
				switch (comboDelims.getSelectionIndex()) {
				case -1: // User input - just leave it as is
					break;
				case 2: // TAB \t
					// setText on a Combo fires a ModifyEvent, so the modify listener also runs and
					// refreshes the previews.
					comboDelims.setText("TAB (\\t)");
					csvOptions.delimiter = '\t';
					break;
				case 3: // space
					comboDelims.setText("Space");
					csvOptions.delimiter = ' ';
					break;
				default: // all other from list
					comboDelims.setText(comboDelims.getItem(comboDelims.getSelectionIndex()));
					csvOptions.delimiter = comboDelims.getText().charAt(0);
				}
			}
		});
		comboDelims.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty field falls back to a comma.
				if (comboDelims.getText().length() == 0) {
					csvOptions.delimiter = ',';
				} else if (comboDelims.getText().trim().equals("TAB (\\t)") || comboDelims.getText().trim().equals("\\t")) {
					csvOptions.delimiter = '\t';
				} else if (comboDelims.getText().trim().toLowerCase().equals("space")) {
					csvOptions.delimiter = ' ';
				} else {
					// When removing whitespace leaves nothing, the first raw character is used, so
					// a lone space works; otherwise the first character after trimming is used, so
					// typing " ;" gives ';'.
					csvOptions.delimiter = StringHelpers.removeWhitespace(comboDelims.getText()).isEmpty() ? comboDelims.getText().charAt(0) : comboDelims.getText().trim().charAt(0);
				}
				refreshPreviews();
			}
		});

		final Composite containerText = new Composite(container, SWT.NONE);
		containerText.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
		containerText.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

		final Label lblEnclose = new Label(containerText, SWT.NONE);
		lblEnclose.setText("Text qualifier:");

		final Text txtEnclose = new Text(containerText, SWT.BORDER);
		txtEnclose.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		txtEnclose.setText("" + csvOptions.encapsulator);
		txtEnclose.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty field falls back to a double quote; only the first character of longer
				// input is used.
				if (txtEnclose.getText().length() == 0) {
					csvOptions.encapsulator = '\"';
				} else {
					csvOptions.encapsulator = txtEnclose.getText().charAt(0);
				}
				refreshPreviews();
			}
		});

		final Button chkEscape = new Button(containerText, SWT.CHECK);
		chkEscape.setText("Unescape control characters in strings (with \\)");
		chkEscape.setSelection(csvOptions.isEscapeControlChars);
		chkEscape.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Neither checkbox refreshes the previews; the new value is read at the next
				// refresh or at import time.
				csvOptions.isEscapeControlChars = chkEscape.getSelection();
			}
		});

		final Button chkNullEmpty = new Button(containerText, SWT.CHECK);
		chkNullEmpty.setText("Make empty fields null");
		chkNullEmpty.setSelection(csvOptions.isLeaveNullEmpty);
		chkNullEmpty.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.isLeaveNullEmpty = chkNullEmpty.getSelection();
			}
		});

	}
}
