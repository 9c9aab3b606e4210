/*
 * A two-step wizard page that turns a CSV file into JSON documents. Each time the page is shown it
 * rebuilds a CSV importer from the current CsvOptions and infers a type for each column from up to
 * MAX_PREVIEW_ROWS rows. It then lists the named columns in a NatTable, where the user picks a
 * type and whether to include each column, and shows the resulting JSON one document at a time.
 * Checkbox options and table edits write into the shared CsvOptions and then refresh the preview.
 * Trim options go further and redo the whole refresh, which also infers the types again.
 */
package t3.utils.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.data.convert.DefaultBooleanDisplayConverter;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.config.DefaultEditBindings;
import org.eclipse.nebula.widgets.nattable.edit.config.DefaultEditConfiguration;
import org.eclipse.nebula.widgets.nattable.edit.editor.CheckBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.ComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.export.config.DefaultExportBindings;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.cell.AlternatingRowConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultColumnHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultColumnHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.hover.config.ColumnHeaderResizeHoverBindings;
import org.eclipse.nebula.widgets.nattable.layer.AbstractDpiConverter;
import org.eclipse.nebula.widgets.nattable.layer.CompositeLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.AggregateConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.ColumnOverrideLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.command.ConfigureScalingCommand;
import org.eclipse.nebula.widgets.nattable.layer.config.DefaultColumnHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ComboBoxPainter;
import org.eclipse.nebula.widgets.nattable.print.config.DefaultPrintBindings;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionModel;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultSelectionLayerConfiguration;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.theme.IThemeExtension;
import org.eclipse.nebula.widgets.nattable.style.theme.ThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.nattable.T3GridLineCellLayerPainter;
import t3.utils.nattable.T3LayerPainter;
import t3.utils.nattable.T3NattableStyleConfiguration;
import t3.utils.nattable.T3NattableThemeConfiguration;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

public class CSVPageTwo extends WizardPage {
	private String filePath;
	private JsonEditor jsonPreview;
	/**
	 * Serialized JSON text of the documents read for the preview, in file order; it stays null
	 * until the first preview is built, and updateJsonContent shows nothing while it is null.
	 */
	private ArrayList<String> jsonDocs = null;
	private final CsvOptions csvOptions;
	private DocumentImporterFromCSVFile csvImporter = null;
	/**
	 * Upper bound on the rows read for type inference, conversion checks and the JSON preview.
	 */
	private static final int MAX_PREVIEW_ROWS = 100;
	/**
	 * Number of preview rows actually in use; updateContents resets it to MAX_PREVIEW_ROWS and
	 * inferFieldTypes lowers it to the real row count, so a 40-row file gives 40.
	 */
	private int previewLimit = MAX_PREVIEW_ROWS;
	private Composite containerConfigTable;
	private NatTable previewConfigTable;
	private final DBValueConverter converter;
	/**
	 * Copy of csvOptions.csvHeaders taken in updateCSVOptions; it holds every CSV column, named or
	 * not, and gives the length the option arrays must match.
	 */
	private ArrayList<String> csvHeaders;
	private int selectedPreviewRow = -1; // -1: no document selected yet
	private Label txtSelectedDoc = null; // the document's number
	private Button noNestedButton;
	private Label lblImport;
	/**
	 * Pairs of (header name, column index in the CSV) for the columns whose header is not empty;
	 * row i of the config table maps to CSV column getSecond() of entry i.
	 */
	private ArrayList<Pair<String, Integer>> filteredHeaders;
	private static final int ROW_HEIGHT = 18;
	private static final int COL_WIDTH = 100;

	/**
	 * The new path is used the next time updateContents builds an importer, which happens when the
	 * page is shown again or a trim option changes.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The page starts incomplete and createControl marks it complete once its controls exist.
	 */
	public CSVPageTwo(String filePath, final DBValueConverter converter, CsvOptions csvOptions) {
		super("Step 2 out of 2");
		setTitle("JSON Format");
		setDescription("Choose the options to set the resulting JSON documents.");
		this.filePath = filePath;
		this.converter = converter;	
		this.csvOptions = csvOptions;
		setPageComplete(false);
	}

	/**
	 * Builds the option checkboxes, a separator and a sash holding the config table and the JSON
	 * preview; no data is loaded here, because setVisible(true) triggers the first updateContents.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		getShell().setMinimumSize(SwtUtils.logical2PhysicalX(800), SwtUtils.logical2PhysicalY(600));
				
		container.setLayoutData(
				DpiGridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL).grab(true, true)
				.minSize(600, 175).create());
		
		container.setLayout(	DpiGridLayoutFactory.swtDefaults()
				.numColumns(3)
				.equalWidth(true)
				.spacing(10, 10)
				.margins(10, 10).create());			
		
		// Both trim options are switched on each time the control is built, before the trim
		// checkboxes read their initial state, so those boxes start checked.
		csvOptions.trimLeadingSpaces = true;
		csvOptions.trimTrailingSpaces = true;

		Composite optionsContainer = new Composite(container, SWT.NONE);
		optionsContainer.setLayoutData(
				DpiGridDataFactory.fillDefaults().span(3, 1).grab(true, false).create());
		// Six columns hold three checkbox and info-button pairs per row, so the options fill two
		// rows in the order they are created.
		optionsContainer.setLayout(Components.zeroMarginGridLayout(6));		
		
		Button chkEscape = new Button(optionsContainer, SWT.CHECK);
		chkEscape.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());
		chkEscape.setText("Escape control characters in strings (with \\)");
		
		chkEscape.setSelection(csvOptions.isEscapeControlChars);
		chkEscape.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The option only changes how documents are built, so only the JSON preview is
				// rebuilt.
				csvOptions.isEscapeControlChars = chkEscape.getSelection();
				updateJsonPreview(previewLimit);
			}
		});		
		
		ToolBar hint0 = Components.createInfoButton(optionsContainer, 
				"Control characters \\r, \\n, delimiter (" + csvOptions.delimiter + ") " +
		        "escape (\\) " +
				"will be prepended with \\"
				, 200);
		hint0.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());		

		
		Button chkNullEmpty = new Button(optionsContainer, SWT.CHECK);
		chkNullEmpty.setLayoutData(
				DpiGridDataFactory.fillDefaults().indent(40, 0).grab(false, false).align(SWT.LEFT, SWT.FILL).create());
		chkNullEmpty.setText("Make empty fields Null");
		chkNullEmpty.setSelection(csvOptions.isLeaveNullEmpty);
		// Changes only how documents are built, so the importer and inferred types are kept and
		// only the preview is rebuilt.
		chkNullEmpty.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.isLeaveNullEmpty = chkNullEmpty.getSelection();
				updateJsonPreview(previewLimit);
			}			
		});
		
		ToolBar hint1 = Components.createInfoButton(optionsContainer,
				"By default empty values are ignored. Choose this option to include them with the value Null.",
				200);
		hint1.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());					

		Button trimLeadingSpacesBtn = new Button(optionsContainer, SWT.CHECK);
		trimLeadingSpacesBtn.setLayoutData(
				DpiGridDataFactory.fillDefaults().indent(40, 0).grab(false, false).align(SWT.LEFT, SWT.FILL).create());
		trimLeadingSpacesBtn.setText("Trim leading spaces");
		trimLeadingSpacesBtn.setSelection(csvOptions.trimLeadingSpaces);
		// Trimming changes the parsed cell values, which can change the inferred types, so this
		// reruns the full updateContents instead of only rebuilding the preview.
		trimLeadingSpacesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.trimLeadingSpaces = trimLeadingSpacesBtn.getSelection();
				try {
					updateContents();
				} catch (IOException e1) {
					Logger.error(e1);
				}
				
			}			
		});
		
		
		
		
		ToolBar hint4 = Components.createInfoButton(optionsContainer,
				"Ignore spaces at the beginning of the fields.",
				200);
		hint4.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());					
		
		
		
		Button noArraysButton = new Button(optionsContainer, SWT.CHECK);
		noArraysButton.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());			

		noArraysButton.setText("Don't detect arrays");
		noArraysButton.setSelection(false);
		// The array-detection switch affects document structure only, so the preview alone is
		// rebuilt.
		noArraysButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.noArrays = noArraysButton.getSelection();
				updateJsonPreview(previewLimit);
			}			
		});

		ToolBar hint3 = Components.createInfoButton(optionsContainer,
				"Header names such as arr.0 , arr.1, arr.2 etc. are detected as part of an array arr: [ ... ]. " +
				"Choose this option to disable array detection.",
				400);
		hint3.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());					
		
		
		noNestedButton = new Button(optionsContainer, SWT.CHECK);
		noNestedButton.setLayoutData(
				DpiGridDataFactory.fillDefaults().indent(40, 0).grab(false, false).align(SWT.RIGHT, SWT.FILL).create());
		noNestedButton.setText("Don\'t infer document structure");
		noNestedButton.setSelection(false);
		// updateJsonPreview may also set this option and tick this box on its own when the header
		// names cannot form nested documents.
		noNestedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.noNestedFields = noNestedButton.getSelection();
				updateJsonPreview(previewLimit);
			}			
		});

		ToolBar hint2 = Components.createInfoButton(optionsContainer, 
				"By default dots (.) in header names are interpreted as embedded documents. " +
				"Choose this option to replace all dots with underscore (" + "_" + ") and make all documents flat.",
				200);
		hint2.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());

		Button trimTrailingSpacesBtn = new Button(optionsContainer, SWT.CHECK);
		trimTrailingSpacesBtn.setLayoutData(
				DpiGridDataFactory.fillDefaults().indent(40, 0).grab(false, false).align(SWT.LEFT, SWT.FILL).create());
		trimTrailingSpacesBtn.setText("Trim trailing spaces");
		trimTrailingSpacesBtn.setSelection(csvOptions.trimTrailingSpaces);
		// Same full refresh as the leading-space option, for the same reason.
		trimTrailingSpacesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				csvOptions.trimTrailingSpaces = trimTrailingSpacesBtn.getSelection();
				try {
					updateContents();
				} catch (IOException e1) {
					Logger.error(e1);
				}				
			}			
		});				
		
		ToolBar hint5 = Components.createInfoButton(optionsContainer,
				"Ignore spaces at the end of the fields.",
				200);
		hint5.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.FILL).grab(false, false).create());					
		
		
		
		Label separatorVertical = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		separatorVertical.setLayoutData(
				DpiGridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, false)
				.span(3, 1).hint(-1, 16).create());
		
		// The config table is created first, so it sits on the left and the JSON preview on the
		// right.
		DpiSashForm sashForm = new DpiSashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(3, 1).create());

		createConfigTable(sashForm);
		createJsonPreview(sashForm);
		
		// The page counts as complete as soon as its controls exist, so the wizard can finish with
		// the options shown.
		setControl(container);
		setPageComplete(true);
		parent.layout(true, true);	
		
	}

	/**
	 * Builds a fresh importer for filePath with the shared options and reads the first
	 * previewLimit rows. A RuntimeException while reading is kept on the importer as an error
	 * message instead of being thrown.
	 */
	private void initializeCSVImporter() {
		try {
			// keep the headers from page one, the importer may replace them
			ArrayList<String> pageOneHeaders = csvOptions.csvHeaders;
			this.csvImporter = new DocumentImporterFromCSVFile(filePath, csvOptions);
			this.csvImporter.init();
			try {
				// This first read is what surfaces parse errors; the rows it returns are not kept,
				// since later steps rewind and read again.
				this.csvImporter.getNRowsOrLess(previewLimit);
			}catch(RuntimeException ex) {				
				csvImporter.reinitWithError();
				csvImporter.setErrMsg(ex.getMessage());				
			}
			// Restored after the importer ran, so the header list set on page one survives
			// whatever the importer wrote into csvOptions.csvHeaders.
			csvOptions.csvHeaders = pageOneHeaders;
		} catch (IOException e) {
			// An IOException while opening the file is rethrown unchecked, so it escapes the
			// page-level IOException handlers.
			throw new RuntimeException(e);
		}				
	}
	
	
	/**
	 * Order matters: the importer must exist before the options are sized to its headers, types
	 * are inferred on those sized arrays, the table is built from the filtered headers and types,
	 * and only then are documents read for the preview.
	 */
	private void updateContents() throws IOException {
		// Restoring the full limit lets a longer file raise previewLimit again after an earlier
		// short file lowered it.
		previewLimit = MAX_PREVIEW_ROWS;
		initializeCSVImporter();
		updateCSVOptions();
		inferFieldTypes();
		updateConfigTable();
		updateJsonPreview(previewLimit);
		
			
	}

	/**
	 * Sizes skipFields, fieldTypes and ignoredFields to the header count and recomputes which
	 * columns are nameless; a failed rewind is logged and leaves every earlier value unchanged.
	 */
	private void updateCSVOptions() throws IOException {
		try {
			csvImporter.rewind();
		} catch (IOException e) {
			Logger.error(e);
			return;
		}
				
		assert(csvOptions.csvHeaders != null);
		
		// A copy is kept so later changes to csvOptions.csvHeaders do not alter the column count
		// this page works with.
		csvHeaders = new ArrayList<String>(csvOptions.csvHeaders);
		
		// Arrays of the right length are kept, so choices made earlier survive a refresh; any
		// mismatch, for example a file that now has 5 columns instead of 4, resets every entry to
		// its default.
		if(csvOptions.skipFields == null || csvOptions.skipFields.length != csvHeaders.size()) {
			csvOptions.skipFields = new Boolean[csvHeaders.size()];
			Arrays.fill(csvOptions.skipFields, false);
		}
		if(csvOptions.fieldTypes == null || csvOptions.fieldTypes.length != csvHeaders.size()) {
			csvOptions.fieldTypes = new FieldType[csvHeaders.size()];
			Arrays.fill(csvOptions.fieldTypes, FieldType.STRING);	
		}
		if(csvOptions.ignoredFields == null || csvOptions.ignoredFields.length != csvOptions.csvHeaders.size()) {
			csvOptions.ignoredFields = new Boolean[csvHeaders.size()];
			Arrays.fill(csvOptions.ignoredFields, false);			
		}
				
		// When the importer reports no headers, filterHeaders returns null and the previous
		// filteredHeaders and ignoredFields are kept.
		Pair<ArrayList<Pair<String, Integer>>, Boolean[]> ret = filterHeaders(csvImporter.getHeaders());
		if(ret != null) {
			filteredHeaders = ret.getFirst();
			csvOptions.ignoredFields = ret.getSecond();
		}
		
		// The label switches when any column was dropped for having no name; nothing here sets it
		// back to its first text.
		if(filteredHeaders.size() != csvOptions.csvHeaders.size()) {
			lblImport.setText("Import fields. Columns without name ignored.");
		}
	}

	//filter headers without name
	private Pair<ArrayList<Pair<String, Integer>>, Boolean[]> filterHeaders(List<String> headers) {
		// Null headers give null, which the caller treats as nothing to change.
		if(headers == null) return null;
		
		ArrayList<Pair<String, Integer>> filteredHeaders = new ArrayList<Pair<String, Integer>>();
		
		Boolean[] ignoredFields = new Boolean[headers.size()];
		Arrays.fill(ignoredFields, false);
		
		// For headers ["a", "", "b"] this yields [("a",0), ("b",2)] with ignoredFields [false,
		// true, false], so empty names drop out while the original positions are kept.
		for(int i = 0; i < headers.size(); i++) {
			if(headers.get(i).isEmpty()) {
				ignoredFields[i] = true;			
			}else {
				filteredHeaders.add(new Pair<String, Integer>(headers.get(i), i));
			}
		}
		
		return new Pair<ArrayList<Pair<String, Integer>>, Boolean[]>(filteredHeaders, ignoredFields);
	}
	
	/**
	 * Creates the label and an empty holder; the table itself is created later, on each
	 * updateConfigTable call.
	 */
	private void createConfigTable(Composite container) {
		Composite tableContainer = new Composite(container, SWT.NONE);
		tableContainer.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		tableContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		lblImport = new Label(tableContainer, SWT.LEFT);
		lblImport.setText("Import options");
		lblImport.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());				
		
		containerConfigTable = new Composite(tableContainer, SWT.NONE);
		containerConfigTable.setLayoutData(
				DpiGridDataFactory.fillDefaults().grab(true, true).indent(0, 5).create());
	}

	/**
	 * Replaces the config table with one that shows only the named columns, copying each one's
	 * skip flag and type from its original CSV position.
	 */
	private void updateConfigTable() {
		// The old table is disposed so repeated refreshes do not stack several tables inside the
		// same holder.
		if(previewConfigTable != null) {
			previewConfigTable.dispose();
		}		
		
		// need to create filtered skip and field types arrays 
		Boolean[] filteredSkipFields = new Boolean[filteredHeaders.size()];
		FieldType[] filteredFieldTypes = new FieldType[filteredHeaders.size()];
		ArrayList<String> filteredHeadersOnly = new ArrayList<String>();
		// With filteredHeaders [("a",0), ("b",2)], table row 1 reads skipFields[2] and
		// fieldTypes[2], so an unnamed column 1 never appears.
		for(int i = 0; i < filteredHeaders.size(); i++) {
			Pair<String, Integer> value = filteredHeaders.get(i);
			int csvPosition = value.getSecond();			
			filteredSkipFields[i] = csvOptions.skipFields[csvPosition];
			filteredFieldTypes[i] = csvOptions.fieldTypes[csvPosition];
			filteredHeadersOnly.add(value.getFirst());
		}
		
		// createNatTable returns null when the three arrays differ in length, which leaves
		// previewConfigTable null.
		previewConfigTable = createNatTable(containerConfigTable, filteredHeadersOnly, filteredFieldTypes, filteredSkipFields);
	}

	/**
	 * 
	 * @param fieldNumber
	 * @return  If successful returns a pair (number succeeded, number failed).  Otherwise: null
	 * @throws IOException 
	 */
	private Pair<Integer, Integer> checkConversion(int fieldNumber) throws IOException {
		// Rereads the preview rows from the start so the count covers the same rows that were used
		// to infer types.
		csvImporter.rewind();
		List<List<String>> rows = csvImporter.getNRowsOrLess(previewLimit); 
	
		// The guard returns null when the type array no longer matches the header count; the
		// table's edit handler treats that as an internal error.
		if(csvOptions.fieldTypes != null && csvHeaders != null && csvOptions.fieldTypes.length == csvHeaders.size()) {
			int success = 0;
			int failure = 0;
			for(int i = 0; i < rows.size(); i++) {
				List<String> row = rows.get(i);
				// Rows shorter than fieldNumber + 1 are left out of both counts.
				if(fieldNumber < csvHeaders.size() && fieldNumber < row.size()) {
					String text = row.get(fieldNumber);
					
					assert(fieldNumber < csvOptions.fieldTypes.length);
					FieldType configuredType = csvOptions.fieldTypes[fieldNumber];
					Pair<FieldType, Object> converted = DocumentImporterFromCSVBuffer.convert2Type(configuredType, text);
					// A value counts as a failure only when it is non-empty and convert2Type
					// reports a type other than the configured one; empty values that fall back
					// count as successes.
					if(!configuredType.equals(converted.getFirst())) {
						if (!text.isEmpty())
							failure++;
						else
							 success++;
					}else {
						success++;
					}
				}
			}
			return new Pair<Integer, Integer>(success, failure);
		}
		return null;
	}

	/**
	 * Fills csvOptions.fieldTypes with one detected type per CSV column, replacing any type chosen
	 * earlier, and lowers previewLimit to the number of rows actually read.
	 */
	private void inferFieldTypes() throws IOException {
		csvImporter.rewind();
		List<List<String>> rows = csvImporter.getNRowsOrLess(previewLimit);
		// With 40 data rows and a limit of 100, previewLimit becomes 40, which bounds the forward
		// arrow and the wording of the conversion warning.
		if(rows.size() != previewLimit) {
			previewLimit = rows.size();
		}
		
		if(csvOptions.fieldTypes == null || csvOptions.fieldTypes.length != csvHeaders.size()) {
			csvOptions.fieldTypes = new FieldType[csvHeaders.size()];
			Arrays.fill(csvOptions.fieldTypes, FieldType.STRING);		
		}
		
		// Values are regrouped from rows into columns because detectType works on all the values
		// of one column at a time.
		ArrayList<ArrayList<String>> columnValues = new ArrayList<ArrayList<String>>(csvHeaders.size());
		// create a column for each header field and populate the columns with values from rows
		for(int i = 0; i < csvHeaders.size(); i++) {
			columnValues.add(new ArrayList<String>(previewLimit));
		}
		
		for(int i = 0; i < rows.size(); i++) {
			List<String> row = rows.get(i);			
			for(int j = 0; j < csvHeaders.size() && j < row.size(); j++) { // some rows might be short or long
				columnValues.get(j).add(row.get(j));
			}
		}
		
		for(int i = 0; i < csvHeaders.size(); i++) {
			
			// A column that no row reaches still gets a type, detected from an empty array.
			csvOptions.fieldTypes[i] = DocumentImporterFromCSVBuffer.detectType(columnValues.get(i).toArray(new String[columnValues.get(i).size()]));
		}
	}

	/**
	 * Builds the preview side: a five-cell row with a caption, a label, a back arrow, the document
	 * number and a forward arrow, above the JSON editor.
	 */
	private void createJsonPreview(Composite container) {
		Composite jsonContainer = new Composite(container, SWT.NONE);
		jsonContainer.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		jsonContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		Composite toolbarContainer = new Composite(jsonContainer, SWT.NONE);
		toolbarContainer.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		toolbarContainer.setLayout(Components.zeroMarginGridLayout(5));
		
		Label lbl1 = new Label(toolbarContainer, SWT.LEFT);
		lbl1.setText("JSON output preview");
		lbl1.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		Label lbl2 = new Label(toolbarContainer, SWT.RIGHT);
		lbl2.setText("Document number: ");
		lbl2.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		
		// The back arrow stops at the first document, index 0.
		createArrowIcon(toolbarContainer, true, () -> {
			if(selectedPreviewRow > 0) {
				selectedPreviewRow--;
			}
			updateJsonContent();  
			return null;
			});		
		
		txtSelectedDoc = new Label(toolbarContainer, 9);
		txtSelectedDoc.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		// This text is replaced by the first updateJsonContent call.
		txtSelectedDoc.setText("WWW");
		txtSelectedDoc.setAlignment(SWT.CENTER);

		// The forward arrow stops at previewLimit - 1, the last row used in the preview.
		createArrowIcon(toolbarContainer, false, () -> {
			if(selectedPreviewRow < previewLimit - 1) {
				selectedPreviewRow++;
			}  			
			updateJsonContent();  
			return null;
			});		

		jsonPreview = new JsonEditor(jsonContainer,
				SWT.BORDER,
				21,
				null);		
		
		jsonPreview.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
	}

	/**
	 * Reads the first `limit` documents with the current options and serializes each one to JSON
	 * text for paging. Any exception is logged and leaves the previous preview in place.
	 */
	private void updateJsonPreview(int limit) {
		try{
			List<String> shownHeaders = filteredHeaders.stream().map(value -> value.getFirst()).collect(Collectors.toList());
			
			// Only the named headers are checked, because unnamed columns never reach a document.
			if(!csvImporter.csvOptions.noNestedFields && !DocumentImporterFromCSVFile.checkHeaderConsistency(shownHeaders)) {
				MessageDialog.openInformation(
						getShell(),
						"Warning",
						"Field names do not correspond to a valid JSON, therefore we make all documents flat and replace dots with underscore");
				// Falling back to flat documents changes the importer options and the checkbox
				// together, and reinit makes the importer pick up the change before the documents
				// are read.
				csvImporter.csvOptions.noNestedFields = true;
				noNestedButton.setSelection(true);
				csvImporter.reinit();
			}
		
			jsonDocs = new ArrayList<String>();
			csvImporter.rewind();
			// A rewind first is needed because earlier reads in the refresh have moved the
			// importer forward.
			List<Document> docs = csvImporter.readNDocuments(limit);
			
			docs.forEach(doc -> {
				jsonDocs.add(converter.getJsonSerializer().serialize(doc).text);
			});	
			
			updateJsonContent();
		}catch(Exception ex) {
			Logger.error(ex.getMessage());
		}
	}	

	/**
	 * Shows the document at selectedPreviewRow and its 1-based number. An index out of range, such
	 * as the initial -1 or a stale 57 after a refresh that read 40 rows, is reset to the first
	 * document.
	 */
	private void updateJsonContent(){
		txtSelectedDoc.setText("");
		
		// The number label is cleared before this early return, so it is blank until documents
		// exist.
		if(jsonPreview == null || jsonDocs == null) return;
		
		IDocument document = jsonPreview.getDocument();
		
		Integer idx = 1;

		// For selectedPreviewRow 2 the label shows 3; for -1, idx stays 1 and the selection moves
		// to index 0.
		if (selectedPreviewRow >= 0 && selectedPreviewRow < jsonDocs.size()) {
			idx = selectedPreviewRow + 1;
		}else {
			selectedPreviewRow = idx - 1;
		}

		// With no documents the editor is emptied instead of indexing into an empty list.
		if (jsonDocs.size() > 0) {
			document.set(jsonDocs.get(selectedPreviewRow));
			txtSelectedDoc.setText(idx.toString());
		}else {
			document.set("");
			txtSelectedDoc.setText("");
		}
					
	}

	/**
	 * Links each importable FieldType to the display name shown in the Type column and its combo
	 * box; the order of constants is the order of the combo options.
	 */
	private enum ConversionTypes {
		STRING(FieldType.STRING, "String"),
		INTEGER(FieldType.NUMBER_INT, "Integer"),
		LONG(FieldType.NUMBER_LONG, "Long"),
		DOUBLE(FieldType.NUMBER, "Double"),
		DATE(FieldType.DATE, "Date"),
		OBJECTID(FieldType.OBJECT_ID, "ObjectID"),
		BOOLEAN(FieldType.BOOLEAN, "Boolean");

		private final FieldType type;
		public final String name;
		ConversionTypes(FieldType type, String name)
		{
			this.type = type; 
			this.name = name;
		}
						
		/**
		 * Linear search returning the first constant whose FieldType is equal, or null when the
		 * type is not listed here.
		 */
		public static ConversionTypes valueOf(FieldType type) {
			for(ConversionTypes ctype : ConversionTypes.values()) {
				if(ctype.type.equals(type)) {
					return ctype;
				}				
			}
			return null;
		}		
	}
	
	/**
	 * Adds a flat push button showing a left or right arrow image and runs the callback on each
	 * click; the Supplier's return value is ignored.
	 */
	private static void createArrowIcon(Composite parent, boolean left, Supplier<Void> callback) {
		ToolBar toolbarInfo = new ToolBar(parent, SWT.FLAT);
		toolbarInfo.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
		ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
		if(left) {
			tbitInfo.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
		}else {
			tbitInfo.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));			
		}

		tbitInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				callback.get();
			}			
		});	
	}	
	
	/**
	 * Showing the page reruns the full refresh, so changes made on page one, such as a new
	 * delimiter or headers, are picked up; hiding it does no work.
	 */
	@Override
	public void setVisible(boolean b) {
		if(b) {
			try {
				updateContents();
			} catch (IOException e) {
				Logger.error("Failed to load 2nd CSVWizard page", e);
			}
		}
		super.setVisible(b);
	}	
	
	/**
	 * Copies the table's per-row flags back to their original CSV positions in
	 * csvOptions.skipFields; entries for unnamed columns are not touched.
	 */
	private void updateSkipFields(CsvOptions options, Boolean[] skipFields, ArrayList<Pair<String, Integer>> filteredHeaders) {
		assert(skipFields.length == filteredHeaders.size());
		assert(options != null && options.skipFields != null && options.skipFields.length >= skipFields.length);
		for(int i = 0; i < skipFields.length; i++) {
			Boolean skipField = skipFields[i];
			int position = filteredHeaders.get(i).getSecond();	
			assert(position < csvOptions.skipFields.length);
			csvOptions.skipFields[position] = skipField;
		}
	}
	
	/**
	 * Same mapping as updateSkipFields, for the chosen column types.
	 */
	private void updateFieldTypes(CsvOptions options, FieldType[] fieldTypes, ArrayList<Pair<String, Integer>> filteredHeaders) {
		assert(fieldTypes.length == filteredHeaders.size());
		assert(options != null && options.fieldTypes != null && options.fieldTypes.length >= fieldTypes.length);
		for(int i = 0; i < fieldTypes.length; i++) {
			FieldType fieldType = fieldTypes[i];
			int position = filteredHeaders.get(i).getSecond();			
			assert(position < csvOptions.fieldTypes.length);
			csvOptions.fieldTypes[position] = fieldType;
		}
	}	
	
	/**
	 * Builds a three-column grid of field name, type and include flag over the given arrays. Edits
	 * in the grid write through to csvOptions and refresh the preview.
	 */
	private NatTable createNatTable(Composite parent, ArrayList<String> headers, FieldType[] fieldTypes, Boolean[] skipFields) {
		// All three inputs describe the same rows, so a length mismatch yields no table instead of
		// a partly filled one.
		if(headers.size() != fieldTypes.length || fieldTypes.length != skipFields.length) {
			return null;
		}
		
		// The holder gets a fresh fill layout each time so the new table can take all of its
		// space.
		parent.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		
		// Serves and stores values directly in the arrays passed in, which are the same arrays the
		// label accumulator reads, so a toggled Include cell changes the row's styling on the next
		// paint.
		class DataProvider implements IDataProvider {
			private ArrayList<String> headers;
			private FieldType[] fieldTypes;
			private Boolean[] skipFields;

			public DataProvider(ArrayList<String> headers, FieldType[] fieldTypes, Boolean[] skipFields) {
				this.headers = headers;
				this.fieldTypes = fieldTypes;
				this.skipFields = skipFields;
			}

			@Override
			public int getColumnCount() {
				return 3; // field name, field type, include this field
			}

			@Override
			public int getRowCount() {
				return headers.size();
			}
			
			@Override
			public Object getDataValue(int col, int row) {

				// Row indices here are config table rows, which means positions in
				// filteredHeaders, not CSV column indices.
				switch(col) {
				case 0: return headers.get(row);
				// Every type stored for a shown column must be listed in ConversionTypes, because
				// valueOf(FieldType) returns null for any other.
				case 1: return ConversionTypes.valueOf(fieldTypes[row]).name;
				// The grid shows "include", while the options store "skip", so the value is
				// negated in both directions.
				case 2: return !skipFields[row];
				}
				return null;
			}

			/**
			 * Stores the edited value, pushes the filtered arrays back into csvOptions, checks
			 * conversions after a type change and then rebuilds the JSON preview with the new
			 * settings.
			 */
			@Override
			public void setDataValue(int col, int row, Object value) {
				switch(col) {
				case 0: headers.set(row, (String)value); break;
				// The combo's display name is upper-cased and looked up with the enum's own
				// valueOf(String), so "ObjectID" becomes OBJECTID; display names must upper-case
				// to their constant names.
				case 1: fieldTypes[row] = ConversionTypes.valueOf(((String)value).toUpperCase()).type; break;
				case 2: skipFields[row] = !(Boolean)value; break;
				}			
				
				updateSkipFields(csvOptions, skipFields, filteredHeaders);
				updateFieldTypes(csvOptions, fieldTypes, filteredHeaders);

				// Only type changes are checked against the preview rows; the warning shows the
				// counts and the edit is kept either way.
				if(col == 1) {
					Pair<Integer, Integer> ret = null;
					try {
						ret = checkConversion(row); 
					}catch (IOException e) {
						Logger.error(e);
						throw new IllegalStateException("Internal error: checkConversion threw IO exception");
					}
					// Both failure paths throw, which ends this edit before the preview is
					// rebuilt.
					if(ret == null) {
						Logger.error("checkConversion method failed {0}, {1}", csvHeaders, Arrays.toString(csvOptions.fieldTypes));
						throw new IllegalStateException("Internal error: checkConversion returned null");
					}else if(ret != null && ret.getSecond() > 0) {
						MessageDialog.openInformation(
								getShell(),
								"Warning",
								"Could not convert all " + previewLimit + " preview values to the configured " + value + " type.\n\n" +
								"Number of successful conversions: " + ret.getFirst() + "\n" +
								"Number of unsuccessful conversions: " + ret.getSecond() + "\n\n" +
								"Values that can not be converted will be left as String type."); 
					}							
				}
				
				// Done after the write-back so the preview reads the updated skip flags and types.
				updateJsonPreview(previewLimit);
			}
		}
		
		// Body stack: data, then hover, then selection with single selection only, then viewport;
		// the column header is tied to the viewport and selection layers.
		IDataProvider bodyDataProvider = new DataProvider(headers, fieldTypes, skipFields);
		
		DataLayer bodyDataLayer = new DataLayer(bodyDataProvider);
		bodyDataLayer.setDefaultRowHeight(ROW_HEIGHT);
		bodyDataLayer.setDefaultColumnWidth(COL_WIDTH);
		HoverLayer bodyHoverLayer = new HoverLayer(bodyDataLayer);
		SelectionLayer selectionLayer = new SelectionLayer(bodyHoverLayer, false); // 2nd param: no default configuration
		SelectionModel selectionModel=new SelectionModel(selectionLayer);
		// Only one cell can be selected at a time.
		selectionModel.setMultipleSelectionAllowed(false);
		selectionLayer.setSelectionModel(selectionModel);
		selectionLayer.addConfiguration(new DefaultSelectionLayerConfiguration());
		selectionLayer.setLayerPainter(new T3GridLineCellLayerPainter());
		ViewportLayer viewportLayer = new ViewportLayer(selectionLayer);
		
		// Gives every cell a label for its row's include state, so the theme extensions can grey
		// out excluded rows and lock their Type cell.
		IConfigLabelAccumulator disabled= new IConfigLabelAccumulator() {
			@Override
			public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
				// rowPosition is used directly as an index into skipFields, which matches only
				// while all rows are visible without reordering.
				boolean included = !skipFields[rowPosition];

				configLabels.addLabel(included? INCLUDED_LABEL: EXCLUDED_LABEL);
				if(columnPosition == 1 && !included) { // only field type is not editable
					configLabels.addLabel(NOT_EDITABLE);					
				}
			}
		};		

		ColumnOverrideLabelAccumulator columnLableAccumulator = new ColumnOverrideLabelAccumulator(bodyDataLayer);

		
		// Column labels, then include labels, then alternating-row labels are gathered for each
		// body cell.
		AggregateConfigLabelAccumulator acc = new AggregateConfigLabelAccumulator();
	
		acc.add(columnLableAccumulator);
		acc.add(disabled);
		acc.add(new AlternatingRowConfigLabelAccumulator(bodyDataLayer));
		
		bodyDataLayer.setConfigLabelAccumulator(acc);
		
		// Fixed captions for the three columns served by DataProvider.
		IDataProvider columnHeaderDataProvider =
				new DefaultColumnHeaderDataProvider(new String[] { "Field Name", "Type", "Include" });

		DataLayer columnHeaderDataLayer = new DefaultColumnHeaderDataLayer(columnHeaderDataProvider);
		columnHeaderDataLayer.setDefaultRowHeight(ROW_HEIGHT);
		HoverLayer columnHoverLayer = new HoverLayer(columnHeaderDataLayer, false);
		
		// The header has its own hover layer, so the resize bindings added below react to the
		// header row.
		ColumnHeaderLayer columnHeaderLayer =
				new ColumnHeaderLayer(
						columnHoverLayer,   // for column resizing
						viewportLayer,
						selectionLayer,
						false
						);

		// Right-aligns header text and binds column resizing to the header hover layer.
		class T3ColumnHeaderHoverLayerConfiguration extends AggregateConfiguration {
			
			public T3ColumnHeaderHoverLayerConfiguration(HoverLayer layer) {
				addColumnHeaderStyleConfig();
				addColumnHeaderUIBindings(layer);
			}

			protected void addColumnHeaderStyleConfig() {
				DefaultColumnHeaderStyleConfiguration styleConfiguration =
						new DefaultColumnHeaderStyleConfiguration();
				styleConfiguration.hAlign = HorizontalAlignmentEnum.RIGHT;
				
				addConfiguration(styleConfiguration);
			}

			protected void addColumnHeaderUIBindings(HoverLayer layer) {
				addConfiguration(new ColumnHeaderResizeHoverBindings(layer));
			}
		}
		
		columnHeaderLayer.addConfiguration(new T3ColumnHeaderHoverLayerConfiguration(columnHoverLayer));
		
		// One column by two rows: the header above the scrollable body.
		CompositeLayer compositeLayer = new CompositeLayer(1, 2);
		compositeLayer.setChildLayer(GridRegion.COLUMN_HEADER, columnHeaderLayer, 0, 0);
		compositeLayer.setChildLayer(GridRegion.BODY, viewportLayer, 0, 1);
		
		// Export, print and edit bindings go on the composite so they apply to both regions.
		compositeLayer.addConfiguration(new DefaultExportBindings());
		compositeLayer.addConfiguration(new DefaultPrintBindings());
		compositeLayer.addConfiguration(new DefaultEditBindings());
		compositeLayer.addConfiguration(new DefaultEditConfiguration());
		
		// Created with autoconfigure off, so only the configurations added below and on the layers
		// are applied when configure runs.
		NatTable natTable = new NatTable(parent,
				537987840,
				compositeLayer, false);
		natTable.addConfiguration(new T3NattableStyleConfiguration());
		natTable.addConfiguration(new EditorConfiguration());
		// Scaling comes from SwtUtils for each axis, so cell sizes follow the screen DPI.
		natTable.doCommand(new ConfigureScalingCommand(
				new AbstractDpiConverter() {
					@Override
					protected void readDpiFromDisplay() {
						dpi = SwtUtils.getDpiX();
					}
				},
				new AbstractDpiConverter() {
					@Override
					protected void readDpiFromDisplay() {
						dpi = SwtUtils.getDpiY();
					}
				}));
		
		// Must come after every addConfiguration call, since configurations added later are not
		// applied by this call.
		natTable.configure();
		natTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		natTable.getParent().redraw(); 
		
		// lay out the parent again once the table is in place
		natTable.getDisplay().asyncExec(() -> natTable.getParent().layout(true, true));
		
		// The T3 base theme is extended with the excluded-row and non-editable registrations.
		ThemeConfiguration theme = new T3NattableThemeConfiguration();
		
		theme.addThemeExtension(new ConditionalStylingThemeExtensionGrayOuted());
		theme.addThemeExtension(new ConditionalStylingThemeExtensionNotEditable());
		
		natTable.setTheme(theme);
		
		// A separate theme object is created only to read the header background colour.
		natTable.setLayerPainter(new T3LayerPainter(natTable, 18));
		natTable.setBackground(new T3NattableThemeConfiguration().getHeaderBgColor());	
		
		// Ties columns 0, 1 and 2 to the labels that EditorConfiguration keys its editors,
		// painters and editable rules on.
		registerColumnLabels(columnLableAccumulator);
		return natTable;
	}

	private void registerColumnLabels(ColumnOverrideLabelAccumulator columnLabelAccumulator) {
		columnLabelAccumulator.registerColumnOverrides(0, COLUMN_ONE_LABEL);
		columnLabelAccumulator.registerColumnOverrides(1, COLUMN_TWO_LABEL);
		columnLabelAccumulator.registerColumnOverrides(2, COLUMN_THREE_LABEL);
	}	

	/**
	 * Label keys shared by the label accumulators, the editor configuration and the theme
	 * extensions; renaming one needs the same change in each place that registers it.
	 */
	public static String COLUMN_ONE_LABEL = "ColumnOneLabel";	
	public static String COLUMN_TWO_LABEL = "ColumnTwoLabel";	
	public static String COLUMN_THREE_LABEL = "ColumnThreeLabel";	
	
	public static String EXCLUDED_LABEL = "ExcludedLabel";
	public static String INCLUDED_LABEL = "IncludedLabel";	
	public static String NOT_EDITABLE = "NotEditable";
	
	/**
	 * 
	 * This is the editor configuration for NatTable. The field name
	 * column is not editable, the type column uses a combobox
	 * and the include column a checkbox.
	 * 
	 */
	class EditorConfiguration extends AbstractRegistryConfiguration
	{
		
		/**
		 * Makes every cell editable by default, and then narrows that per column with the labels.
		 */
		@Override
		public void configureRegistry(IConfigRegistry configRegistry)
		{
			//allow editing by default
			configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE, IEditableRule.ALWAYS_EDITABLE);
			
			registerEditors(configRegistry);
		}

		/**
		 * Column 0 is made read-only, column 2 gets a checkbox and column 1 gets a combo box of
		 * type names.
		 */
		private void registerEditors(IConfigRegistry configRegistry)
		{
			// Column #0: Field Name
			registerColumnOnePainter(configRegistry);
			
			// Column #2: Include
			registerColumnThreeCheckBox(configRegistry);
						
			// Column #1: Field Type
			registerColumnTwoComboBox(configRegistry);
		}
		
		/**
		 * Field names are shown but never edited, which keeps the filteredHeaders names unchanged.
		 */
		private void registerColumnOnePainter(IConfigRegistry configRegistry) {
			configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE, IEditableRule.NEVER_EDITABLE, DisplayMode.NORMAL, CSVPageTwo.COLUMN_ONE_LABEL);
		}

		/**
		 * The boolean value from DataProvider is drawn as a checkbox and edited with a checkbox
		 * editor, centred in the cell.
		 */
		private void registerColumnThreeCheckBox(IConfigRegistry configRegistry) {
			configRegistry.registerConfigAttribute
            	(EditConfigAttributes.CELL_EDITOR, new CheckBoxCellEditor(), DisplayMode.EDIT, CSVPageTwo.COLUMN_THREE_LABEL);				
			
			configRegistry.registerConfigAttribute(
					CellConfigAttributes.CELL_PAINTER, 
					new CheckBoxPainter(), DisplayMode.NORMAL, CSVPageTwo.COLUMN_THREE_LABEL);
			
			// Register a display converter for the boolean values
			configRegistry.registerConfigAttribute(
					CellConfigAttributes.DISPLAY_CONVERTER, 
					new DefaultBooleanDisplayConverter(), DisplayMode.NORMAL, CSVPageTwo.COLUMN_THREE_LABEL);

			// Apply a style to center the checkbox in the cell.
			Style style = new Style();
			style.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.CENTER);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, style, DisplayMode.NORMAL,
					CSVPageTwo.COLUMN_THREE_LABEL);
		}

		/**
		 * The combo options are the ConversionTypes display names in declaration order, and
		 * setDataValue turns the chosen name back into a FieldType.
		 */
		private void registerColumnTwoComboBox(IConfigRegistry configRegistry)
		{
			List<String> comboOptions = new ArrayList<String>();
			for(ConversionTypes t : ConversionTypes.values()) {
				comboOptions.add(t.name);				
			}			
            ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(comboOptions);
            configRegistry.registerConfigAttribute(
            		EditConfigAttributes.CELL_EDITOR, 
            		comboBoxCellEditor, 
            		DisplayMode.EDIT, 
            		CSVPageTwo.COLUMN_TWO_LABEL);				
			
            configRegistry.registerConfigAttribute(
					CellConfigAttributes.CELL_PAINTER, 
					new ComboBoxPainter(), DisplayMode.NORMAL, CSVPageTwo.COLUMN_TWO_LABEL);			
			
		}

	}
	
	/**
	 * Draws text of excluded rows in grey.
	 */
	class ConditionalStylingThemeExtensionGrayOuted implements IThemeExtension {
		@Override
		public void registerStyles(IConfigRegistry configRegistry) {
			IStyle excludedStyle = new Style();
			excludedStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, GUIHelper.COLOR_GRAY);				
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE,
					excludedStyle, DisplayMode.NORMAL, EXCLUDED_LABEL);				
		}

		@Override
		public void unregisterStyles(IConfigRegistry configRegistry) {
			configRegistry.unregisterConfigAttribute(CellConfigAttributes.CELL_STYLE, DisplayMode.NORMAL, EXCLUDED_LABEL);				
		}		
	}
	
	/**
	 * Registers a never-editable rule for the NOT_EDITABLE label, which the accumulator adds only
	 * to the Type cell of excluded rows.
	 */
	class ConditionalStylingThemeExtensionNotEditable implements IThemeExtension {
		@Override
		public void registerStyles(IConfigRegistry configRegistry) {
			configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE, IEditableRule.NEVER_EDITABLE, DisplayMode.NORMAL, NOT_EDITABLE);		
		}

		@Override
		public void unregisterStyles(IConfigRegistry configRegistry) {
			configRegistry.unregisterConfigAttribute(CellConfigAttributes.CELL_STYLE, DisplayMode.NORMAL, NOT_EDITABLE);				
		}
	}	
	
}
