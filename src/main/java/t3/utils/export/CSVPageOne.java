/*
 * Wizard page where the user picks how a CSV file is split: delimiter, text qualifier, lines to
 * skip and whether a header row exists, with a table previewing the result. Every control writes
 * its choice straight into the shared CsvOptions object and then calls the no-argument
 * updateTableCSVPreview, which builds a new importer from filePath and those options and refills
 * the table. The preview is not built in createControl; it is first built when the page becomes
 * visible, so filePath may be changed through the setter until then. The options object is passed
 * in by the caller, so later wizard steps can see what was chosen here.
 */
package t3.utils.export;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.pmw.tinylog.Logger;

import t3.utils.gui.Components;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class CSVPageOne extends WizardPage {
    private Composite container;
    private CsvOptions csvOptions;
    private Table previewFieldsTable;
    private Composite containerTable;
    /**
     * Number of rows the preview asks for; reset to 100 before each refresh and lowered to the
     * number of rows actually read, so the label matches the table.
     */
    private int previewLimit = 100;

    private ArrayList<String> tableHeaders;
    /**
     * Recreated on every refresh, so each preview reads the file from the start with the current
     * options.
     */
    private DocumentImporterFromCSVFile csvImporter = null;
    private String filePath;

    /**
     * Last character typed in the "Other" field; starts as comma and is applied again when the
     * "Other" radio is reselected.
     */
    private char customDelimiter = ',';

    private Label previewLabel = null;

    /*=============*/
    /*GETTERS/SETTERS*/
    /*=============*/

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public CSVPageOne(String filePath, CsvOptions csvOptions) {
        super("Step 1 out of 2");
        this.filePath = filePath;
        setTitle("Choose CSV format");
        setDescription("Set the delimiters for your data. You can see in the preview window the results of import.");
        this.csvOptions = csvOptions;
    }


    @Override
    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        // The 1000-pixel width hint and minimum give room for the delimiter and option groups side
        // by side above the preview.
        container.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(1000, 175).hint(1000, -1).create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(true).margins(10, 10).spacing(10, 10).create());


        Composite delimiters = new Composite(container, SWT.NONE);
        delimiters.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        // Two columns: the delimiter group on the left and the options group on the right.
        delimiters.setLayout(Components.zeroMarginGridLayout(2));


        createDelimitersOptions(delimiters);
        createCSVOptions(delimiters);

        Label separator1 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator1.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        createTableCSVPreview(container);

        setControl(container);
        // The page counts as complete at once, since every control starts with a usable value.
        setPageComplete(true);
    }


    protected void createTableCSVPreview(Composite container) {
        Composite containerPreviewTable = new Composite(container, SWT.NONE);
        containerPreviewTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        containerPreviewTable.setLayout(Components.zeroMarginGridLayout(1));

        previewLabel = new Label(containerPreviewTable, SWT.NONE);
        previewLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        previewLabel.setText("Preview of the first " + previewLimit + " rows:");

        // The table gets its own composite because TableColumnLayout, set on each refresh, must be
        // the layout of the table's direct parent.
        containerTable = new Composite(containerPreviewTable, SWT.NONE);
        containerTable.setLayoutData(DpiGridDataFactory.fillDefaults().hint(600, 400).grab(true, true).create());

        previewFieldsTable = new Table(containerTable, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        previewFieldsTable.setHeaderVisible(true);
        previewFieldsTable.setLinesVisible(true);
    }


    private void updatePreviewLabel(int limit) {
        previewLabel.setText("Preview of the first " + limit + " rows:   ");
    }

    private void updateTableCSVPreview() {
        try {
            // A missing file is rethrown unchecked, so the event that asked for the refresh fails
            // instead of showing an empty table.
            csvImporter = new DocumentImporterFromCSVFile(filePath, csvOptions);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        previewLimit = 100;
        updatePreviewLabel(previewLimit);
        updateTableCSVPreview(previewLimit);
    }

    private void updateTableCSVPreview(int limit) {
        //Preview Table
        TableColumn col;
        try {
            // Headers are reset on each refresh before the importer is reinitialised.
            csvOptions.csvHeaders = null;
            csvImporter.reinit();

            List<List<String>> rows;
            try {
                rows = csvImporter.getNRowsOrLess(limit);
                // Sometimes the encapsulator symbol can be part of entries itself, this may lead to parsing errors
            } catch (RuntimeException ex) {
                csvImporter.reinitWithError();
                csvImporter.setErrMsg(ex.getMessage());
                rows = csvImporter.getNRowsOrLess(limit);
            }
            if (csvImporter.isParseError()) {
                Logger.debug(csvImporter.getErrMsg());
                // The warning tells the user that every row will be parsed as one column.
                MessageDialog.openWarning(getShell(), "Parse Error", csvImporter.getErrMsg() + "\nEvery row will be parsed as one column.");
            }
            // Example: a file yielding 40 rows with the limit at 100 sets the limit to 40 and the
            // label to "first 40 rows".
            if (rows.size() < previewLimit) {
                previewLimit = rows.size();
                updatePreviewLabel(previewLimit);
            }

            // Drawing is paused while columns and items are rebuilt, and resumed in the finally
            // block even if reading fails.
            previewFieldsTable.setRedraw(false);
            //Removing table columns
            while (previewFieldsTable.getColumnCount() > 0) {
                // Disposing the first column shrinks the array, so repeating at index 0 removes
                // all columns one by one.
                previewFieldsTable.getColumns()[0].dispose();
            }

            tableHeaders = csvImporter.getHeaders();

            TableColumnLayout tableColumnLayout = new TableColumnLayout();

            previewFieldsTable.removeAll();
            for (int i = 0; i < tableHeaders.size(); i++) {
                col = new TableColumn(previewFieldsTable, SWT.NONE);
                col.setText(tableHeaders.get(i));
                tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
            }

            for (int i = 0; i < rows.size(); i++) {
                TableItem item = new TableItem(previewFieldsTable, SWT.NONE);
                for (int j = 0; j < rows.get(i).size(); ++j) {
                    //If not enough columns then add new ones (e.g. the first row does not contain all columns (since some fields are null))
                    if (j >= previewFieldsTable.getColumnCount()) {
                        col = new TableColumn(previewFieldsTable, SWT.NONE);
                        String colName;
                        if (csvOptions.noHeader) {
                            colName = "Field_" + j;
                        } else {
                            colName = "";
                        }
                        col.setText(colName);
                        // The header list grows with the table, so the pack loop below reaches
                        // every added column.
                        tableHeaders.add(colName);
                        tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
                    }
                    item.setText(j, rows.get(i).get(j));
                }
            }

            for (int i = 0; i < tableHeaders.size(); i++) {
                previewFieldsTable.getColumn(i).pack();
            }
            // Each column has weight 1, so spare width is shared equally among columns.
            containerTable.setLayout(tableColumnLayout);
        } catch (IOException ex) {
            Logger.error(ex);
        } finally {
            previewFieldsTable.setRedraw(true);
            previewFieldsTable.pack();
            previewFieldsTable.getParent().redraw();
            // The full relayout is queued to run after the current event, once the new columns and
            // items are in place.
            previewFieldsTable.getDisplay().asyncExec(() -> previewFieldsTable.getParent().layout(true, true));
        }
    }

    private void createDelimitersOptions(Composite parent) {
        Group groupContainer = new Group(parent, SWT.SHADOW_NONE);
        groupContainer.setText("Choose delimiters");
        groupContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        groupContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(20, 5).create());

        char[] delims = new char[]{',', ';', '\t', ' ', '.', '&'};
        // "&&" shows as a single "&", because SWT treats one "&" in button text as a mnemonic
        // marker.
        String[] delimsNames = new String[]{"Comma (,)", "Semicolon (;)", "TAB (\\t)", "Space ( )", "Dot (.)", "Ampersand (&&)"};

        // Index i links each delimiter to its label, so both arrays must keep the same order and
        // length.
        assert delims.length == delimsNames.length;
        for (int i = 0; i < delims.length; i++) {
            Button button = new Button(groupContainer, SWT.RADIO);
            button.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.LEFT, SWT.FILL).create());
            final int k = i;
            button.setText(delimsNames[i]);

            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // SWT sends a selection event to the radio being cleared as well as to the one
                    // chosen; only the chosen one updates the options.
                    if (button.getSelection()) {
                        csvOptions.delimiter = delims[k];

                        updateTableCSVPreview();
                    }
                }
            });
            if (i == 0) {
                // Only the radio is checked here; setting a selection in code fires no event, so
                // csvOptions.delimiter is not changed by this line.
                button.setSelection(true);
            }
        }

        final Button customButton = new Button(groupContainer, SWT.RADIO);
        customButton.setText("Other:");
        customButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.LEFT, SWT.FILL).create());

        final Text txtCustom = new Text(groupContainer, SWT.BORDER);
        txtCustom.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
        // The field holds at most one character, since the delimiter is a single char.
        txtCustom.setTextLimit(1);
        txtCustom.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Typing into the field also checks the "Other" radio, so the field and the radio
                // stay in step.
                customButton.setSelection(true);
                if (txtCustom.getText().length() > 0) {
                    customDelimiter = txtCustom.getText().charAt(0);
                    // The preview is rebuilt only when the character differs from the current
                    // delimiter, so retyping the same one does not re-read the file.
                    if (customDelimiter != csvOptions.delimiter) {
                        csvOptions.delimiter = customDelimiter;

                        updateTableCSVPreview();
                    }
                }

            }
        });

        customButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With an empty field, the current delimiter is copied into it; that fires the
                // modify listener, which sets customDelimiter to the same value, so no extra
                // refresh follows.
                if (txtCustom.getText().isEmpty()) {
                    txtCustom.setText(String.valueOf(csvOptions.delimiter));
                }
                if (customButton.getSelection() && customDelimiter != csvOptions.delimiter) {
                    csvOptions.delimiter = customDelimiter;
                    updateTableCSVPreview();
                }
            }
        });


        // Fills the last grid cell so the three-column group ends on a full row.
        Label emptyLabel = new Label(groupContainer, SWT.NONE);
        emptyLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.LEFT, SWT.FILL).create());

    }

    private void createCSVOptions(Composite parent) {
        Group groupContainer = new Group(parent, SWT.SHADOW_NONE);
        groupContainer.setText("Options");
        groupContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        // Three columns per row: a label, its control and an info button.
        groupContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(20, 5).create());

        Label lblEnclose = new Label(groupContainer, SWT.NONE);
        lblEnclose.setText("Text qualifier:");
        final Text txtEnclose = new Text(groupContainer, SWT.BORDER);
        txtEnclose.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtEnclose.setText("" + csvOptions.encapsulator);
        txtEnclose.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                char encapsulator;
                // An empty field changes nothing in the options; only a non-empty field can set a
                // new qualifier.
                if (txtEnclose.getText().length() == 0) {
                    encapsulator = '"';
                } else {
                    encapsulator = txtEnclose.getText().charAt(0);
                    if (encapsulator != csvOptions.encapsulator) {
                        csvOptions.encapsulator = encapsulator;
                        updateTableCSVPreview();
                    }
                }
            }
        });

        ToolBar qualifierHint = Components.createInfoButton(groupContainer, "All symbols between the text qualifiers will be parsed as one field.", 200);
        qualifierHint.setEnabled(true);
        Label lblSkip = new Label(groupContainer, SWT.NONE);
        lblSkip.setText("Start import from line :");
        final Spinner spinner = new Spinner(groupContainer, SWT.BORDER);
        spinner.setMinimum(1);
        spinner.setMaximum(100);
        spinner.setSelection(0);
        spinner.setIncrement(1);
        spinner.setPageIncrement(10);
        spinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                int startLine;
                try {
                    // The spinner text is parsed by hand: a non-number becomes 1, and values are
                    // clamped to the spinner's 1 to 100 range before use.
                    startLine = Integer.parseInt(spinner.getText());
                } catch (NumberFormatException ex) {
                    startLine = 1;
                    spinner.setSelection(startLine);
                }
                if (startLine > spinner.getMaximum()) {
                    startLine = spinner.getMaximum();
                    spinner.setSelection(startLine);
                } else if (startLine < spinner.getMinimum()) {
                    startLine = spinner.getMinimum();
                    spinner.setSelection(startLine);
                }

                csvOptions.skipLines = startLine - 1;
                updateTableCSVPreview();
            }
        });
        ToolBar skiplineHint = Components.createInfoButton(groupContainer, "Skip the first lines from the beginning of the file. ", 200);
        skiplineHint.setEnabled(true);

        Composite headerContainer = new Composite(groupContainer, SWT.NONE);
        // Spans two cells so the header checkbox and the info button created next fill one row of
        // the three-column grid.
        headerContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.FILL).grab(true, false).span(2, 1).create());
        headerContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).create());

        final Button withHeader = new Button(headerContainer, SWT.CHECK);
        withHeader.setText("File contains header with field names ");
        withHeader.setSelection(true);
        withHeader.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        withHeader.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The checkbox states that a header exists, so its value is stored inverted in
                // noHeader.
                csvOptions.noHeader = !withHeader.getSelection();
                updateTableCSVPreview();
            }
        });
        ToolBar headerHint = Components.createInfoButton(groupContainer, "If the file does not have a header, field names will be generated as field_0, field_1, field_2, etc.", 200);
        headerHint.setEnabled(true);


    }


    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The preview is rebuilt each time the page is shown, so returning to this page
            // re-reads the file with the current options.
            updateTableCSVPreview();
        }
        super.setVisible(b);
    }
}
