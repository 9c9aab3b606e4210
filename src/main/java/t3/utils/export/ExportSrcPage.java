/*
 * Wizard page where the user chooses which documents to export: the selected ones, the current
 * query result, or the entire collection. For the current result it can also take skip and limit
 * values. The caller sets the mode flags, query text and skip/limit presets first, because
 * createControl reads them once to decide which radios exist and which one starts selected. The
 * radio listeners then keep currExportSource up to date and show or hide the skip/limit row.
 * getNextPage checks the skip/limit input through nextPressed, writes the parsed values back, and
 * keeps the wizard on this page while the input is invalid.
 */
package t3.utils.export;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.Components;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ExportSrcPage extends WizardPage {

    /**
     * A value of 0 means the option is off. This preset decides the initial checkbox state and is
     * overwritten by nextPressed.
     */
    private int skip = 0;
    private int limit = 0;
    private String query = "";
    protected String srcConnectionInfo;
    private String srcText;
    protected String srcDatabase;
    protected String srcCollection;
    /**
     * Result mode offers only the selected-documents and all-result radios. Otherwise the
     * entire-collection radio is added.
     */
    private boolean isResultExportMode = false;
    private boolean isPreselectSelectedDocs = false;
    private boolean isShowSkipAndLimit = true;
    /**
     * Locks the page to the entire collection by disabling the other two radios.
     */
    private boolean isExportCollectionMode = false;
	/**
	 * Set by createControl to the preselected source and then changed by the radio listeners; it
	 * stays null until createControl runs.
	 */
	private ExportSource currExportSource;
	private Composite skipLimitContainer;
	private Text txtSkip;
	private Text txtLimit;
	private Button chkSkip;
	private Button chkLimit;
	private Composite container;

    /**
     * Create the wizard page.
     */
    public ExportSrcPage(String srcDatabase, String srcCollection, String srcConnectionInfo) {
        super("Choose sources");
        this.srcDatabase = srcDatabase;
        this.srcCollection = srcCollection;
        this.srcConnectionInfo = srcConnectionInfo;
        setTitle("Choose documents to export");
    }

    /**
     * Create contents of the wizard page.
     */
    @Override
    public void createControl(Composite parent) {
        // Sets the minimum size on the whole wizard shell, not just this page.
        getShell().setMinimumSize(500, 500);
        container = new Composite(parent, SWT.NULL);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(75, 10).margins(10, 10).create());

		Label lblSrcInfo = new Label(container, SWT.NONE);
		lblSrcInfo.setLayoutData(DpiGridDataFactory.swtDefaults().span(2, 1).align(SWT.LEFT, SWT.FILL).grab(true, false).create());
		// Custom source text, when given, replaces the default "database.collection @ connection"
		// line.
		if (Strings.isNullOrEmpty(srcText)) {
			lblSrcInfo.setText("Source: " + srcDatabase + "." + srcCollection + " @ " + srcConnectionInfo);
		} else {
			lblSrcInfo.setText("Source: " + srcText);
		}
		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, false).create());

        Composite radioContainer = new Composite(container, SWT.NULL);
        radioContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).create());
        radioContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());



        // These stay null for radios the current mode does not create; the listener wiring below
        // checks for null.
        Button resultsRadio = null;
        Button entireRadio = null;

        Button selectedRadio = new Button(radioContainer, SWT.RADIO);
        selectedRadio.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        if (isResultExportMode) {
            selectedRadio.setText("Selected document(s)");

            resultsRadio = new Button(radioContainer, SWT.RADIO);
            resultsRadio.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            resultsRadio.setText("All result documents");

            // set initial selection states
            if (isPreselectSelectedDocs) {
                selectedRadio.setSelection(true);
                currExportSource = ExportSource.SELECTED_DOCS;
            } else {
                resultsRadio.setSelection(true);
                currExportSource = ExportSource.CURRENT_RESULT;
            }
        } else {
            selectedRadio.setText("Selected document(s)");

            resultsRadio = new Button(radioContainer, SWT.RADIO);
            resultsRadio.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            resultsRadio.setText("Current query result");

            entireRadio = new Button(radioContainer, SWT.RADIO);
            entireRadio.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            entireRadio.setText("Entire collection");

            // set initial selection states
            if (isExportCollectionMode) {
                entireRadio.setSelection(true);
                currExportSource = ExportSource.ENTIRE_COLLECTION;
                selectedRadio.setEnabled(false);
                resultsRadio.setEnabled(false);
            } else if (isPreselectSelectedDocs) {
                selectedRadio.setSelection(true);
                currExportSource = ExportSource.SELECTED_DOCS;
            } else {
                resultsRadio.setSelection(true);
                currExportSource = ExportSource.CURRENT_RESULT;
                resultsRadio.setToolTipText(query);
            }
        }

        if (selectedRadio != null) {
            selectedRadio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (selectedRadio.getSelection()) {
                        currExportSource = ExportSource.SELECTED_DOCS;
                        // Skip and limit apply only to the current result, so choosing any other
                        // source hides the row.
                        skipLimitContainer.setVisible(false);
                    }
                }
            });
        }
        if (resultsRadio != null) {
        	// The anonymous listener may only capture an effectively final variable, and
        	// resultsRadio is reassigned above, so a final copy is used.
        	Button resultsRadio2 = resultsRadio;
            resultsRadio2.setToolTipText(query);
            resultsRadio2.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (resultsRadio2.getSelection()) {
                        currExportSource = ExportSource.CURRENT_RESULT;
                        // The row is shown again only if the caller allowed skip and limit.
                        skipLimitContainer.setVisible(isShowSkipAndLimit);
                    }
                }
            });
        }
        if (entireRadio != null) {
        	Button entireRadio2 = entireRadio;
        	entireRadio2.setToolTipText(query);
        	entireRadio2.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (entireRadio2.getSelection()) {
                        currExportSource = ExportSource.ENTIRE_COLLECTION;
                        skipLimitContainer.setVisible(false);
                    }
                }
            });
        }
        // Created after the listeners that use it; this works because those listeners run only on
        // later user clicks.
        skipLimitContainer = new Composite(container, SWT.NONE);
        skipLimitContainer.setLayoutData(DpiGridDataFactory.fillDefaults().span(1, 1).grab(true, false).create());
        // Four columns hold the Skip checkbox, its text box, the Limit checkbox and its text box;
        // the heading label spans all four.
        skipLimitContainer.setLayout(Components.zeroMarginGridLayout(4));
        // The initial visibility follows the same rule as the radio listeners: shown only for the
        // current result when allowed.
        skipLimitContainer.setVisible(currExportSource == ExportSource.CURRENT_RESULT && isShowSkipAndLimit);

        Label skipLimitText = new Label(skipLimitContainer, SWT.NONE);
		skipLimitText.setLayoutData(DpiGridDataFactory.swtDefaults().span(4, 1).create());
        skipLimitText.setText("Query Options:");

        chkSkip = new Button(skipLimitContainer, SWT.CHECK);
        chkSkip.setText("Skip");
        chkSkip.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        // A preset skip above 0 starts checked with an editable box. At 0 the box shows "0" and is
        // disabled until the user checks it.
        chkSkip.setSelection(skip > 0);
        chkSkip.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                txtSkip.setEnabled(chkSkip.getSelection());
            }
        });

        txtSkip = new Text(skipLimitContainer, SWT.BORDER);
        txtSkip.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtSkip.setEnabled(skip > 0);
        txtSkip.setText(skip + "");

        chkLimit = new Button(skipLimitContainer, SWT.CHECK);
        chkLimit.setText("Limit");
        chkLimit.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        chkLimit.setSelection(limit > 0);
        chkLimit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                txtLimit.setEnabled(chkLimit.getSelection());
            }
        });

        txtLimit = new Text(skipLimitContainer, SWT.BORDER);
        txtLimit.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtLimit.setEnabled(limit > 0);
        txtLimit.setText(limit + "");

        setControl(container);
        setPageComplete(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setters                                                              //
    /////////////////////////////////////////////////////////////////////////
    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setLimit(int limit) {
        this.limit = limit;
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

	public void setShowSkipAndLimit(boolean showSkipAndLimit) {
		isShowSkipAndLimit = showSkipAndLimit;
	}

    ///////////////////////////////////////////////////////////////////////////
    // Accessors                                                            //
    /////////////////////////////////////////////////////////////////////////
    public int getLimit() {
        return limit;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Validates and stores skip and limit, but only when the source is the current result. A
     * checked option whose text does not parse as an int, or parses below 0, shows a message,
     * selects the text and returns false. For example, "-5" or "abc" is rejected, while "20" sets
     * the value to 20. An unchecked option resets to 0. If skip is valid but limit is not, the new
     * skip is already stored.
     */
    private boolean nextPressed() {
        if (currExportSource == ExportSource.CURRENT_RESULT) {
            // make sure skip and limit are valid
            if (chkSkip.getSelection()) {
                try {
                    skip = Integer.parseInt(txtSkip.getText());
                    if (skip < 0) {
                        // Throwing here lets negative numbers share the same error path as text
                        // that cannot be parsed.
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ignored) {
                    MessageDialog.openInformation(getShell(), "Export", "Invalid skip value.");
                    txtSkip.setFocus();
                    txtSkip.selectAll();
                    return false;
                }
            } else {
                skip = 0;
            }
            if (chkLimit.getSelection()) {
                try {
                    limit = Integer.parseInt(txtLimit.getText());
                    if (limit < 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ignored) {
                    MessageDialog.openInformation(getShell(), "Export", "Invalid limit.");
                    txtLimit.setFocus();
                    txtLimit.selectAll();
                    return false;
                }
            } else {
                limit = 0;
            }
        }
        return true;
    }

	public ExportSource getCurrExportSource() {
		return currExportSource;
	}

	public void setSrcText(String srcText) {
		this.srcText = srcText;
	}

	@Override
	public IWizardPage getNextPage() {
		// Returning null instead of the following page keeps the wizard on this page while skip or
		// limit is invalid.
		if (nextPressed()) {
			return super.getNextPage();
		} else {
			return null;
		}
	}
}
