/*
 * Wizard page that edits the JSON part of a shared ExportOptions object. It chooses between the
 * shell format and the mongoexport format, and sets whether documents are written as an array or
 * separated by commas. The radio choice is held in mongoExport and is written into the options
 * only by handleNext. The two checkboxes write straight into options.jsonOptions as they are
 * clicked. createControl must run first, because it loads mongoExport from the options and creates
 * the widgets that the helper methods change.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

final class ExportJsonOptions extends WizardPage {

    /**
     * Export options whose JSON settings are edited by this page
     */
    private final ExportOptions options;
    /**
     * Wrapped label in the right column whose text showFormatDescription swaps for the chosen
     * format.
     */
    private Label lblFormatDescr;
    /**
     * Kept as a field because updateEnabledState changes its enabled and checked state whenever
     * the array option changes.
     */
    private Button commaCheckbox;
    /**
     * True when the mongoexport radio is chosen; it is false until createControl loads it from the
     * options.
     */
    private boolean mongoExport;

    /**
     * Create the wizard page.
     */
    public ExportJsonOptions(ExportOptions options) {
        super("Specify JSON export options");
        this.options = options;
        setTitle("Choose JSON format options");
    }

    /**
     * Create contents of the wizard page.
     */
    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
        // Two columns: the radio group and the two checkboxes stack on the left, and the
        // description label fills the right.
        container.setLayout(DpiGridLayoutFactory.swtDefaults().margins(10, 10).numColumns(2).spacing(75,-1).equalWidth(false).create());

        Composite radioContainer = new Composite(container, SWT.CHECK);
        radioContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(false, false).create());
        radioContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).equalWidth(false).create());

        lblFormatDescr = new Label(container, SWT.WRAP);
        // Spanning four rows keeps the description beside the radio group and both checkboxes
        // instead of pushing them down.
        lblFormatDescr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 4).create());

        Button radioMongoShell = new Button(radioContainer, SWT.RADIO);
        radioMongoShell.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        radioMongoShell.setText("Mongo shell / 3T MongoChef");
        radioMongoShell.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Radio buttons also raise a selection event when they lose selection, so only the
                // button being selected acts.
                if (radioMongoShell.getSelection()) {
                    mongoExport = false;
                    showFormatDescription(container);
                }
            }
        });

        Button radioMongoExport = new Button(radioContainer, SWT.RADIO);
        radioMongoExport.setText("Mongoexport");
        radioMongoExport.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        radioMongoExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (radioMongoExport.getSelection()) {
                    mongoExport = true;
                    showFormatDescription(container);
                }
            }
        });

        // Any stored format other than JSON_MONGOEXPORT, including CSV, preselects the shell
        // radio.
        mongoExport = options.getExportFormat() == ExportFormat.JSON_MONGOEXPORT;
        if (mongoExport) {
            radioMongoExport.setSelection(true);
        } else {
            radioMongoShell.setSelection(true);
        }

        // Fills the label once for the preselected format; after this the radio listeners refresh
        // it.
        showFormatDescription(container);

        final Button arrayCheckbox = createCheckbox("Export as document array",
                options.jsonOptions.exportAsArray, container);
        arrayCheckbox.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).indent(0,30).create());
        commaCheckbox = createCheckbox("Export with commas between documents",
                options.jsonOptions.commaBetweenDocuments, container);
        commaCheckbox.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).indent(0,5).create());
        // Runs only after commaCheckbox exists, so that the initial enabled and checked state
        // matches the stored array option before any listener is attached.
        updateEnabledState();

        arrayCheckbox.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Writes into the shared options at once, then re-derives the comma box, since an
                // array export always has commas.
                options.jsonOptions.exportAsArray = arrayCheckbox.getSelection();
                updateEnabledState();
            }
        });
        commaCheckbox.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // This records the user's own comma choice, which is kept even while the array
                // option overrides what the box shows.
                options.jsonOptions.commaBetweenDocuments = commaCheckbox.getSelection();
            }
        });

        setControl(container);
        setPageComplete(true);
    }

    /**
     * Turns the radio choice into a format and stores it, then returns the given target page
     * unchanged as the next page.
     */
    public IWizardPage handleNext(ExportTargetPage targetPage) {
        ExportFormat exportFormat = mongoExport ?
                ExportFormat.JSON_MONGOEXPORT : ExportFormat.JSON_MONGO_SHELL;
        options.setExportFormat(exportFormat);
        return targetPage;
    }

    private Button createCheckbox(String name, boolean selection, Composite parent) {
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(name);
        checkbox.setSelection(selection);
        return checkbox;
    }

    private void showFormatDescription(Composite container) {
        lblFormatDescr.setText(mongoExport ?
                "This produces the JSON format that the mongoexport tool generates.\n" +
                "Note that this format is not completely type-preserving. E.g. complex types like code or symbols " +
                "will be converted to simple string values." :
                "This produces the rich, type-conserving JSON format that the MongoDB shell uses.\n" +
                "You can paste this format directly into the shell (Note: the shell currently cannot insert code-with-scope values. " +
                "Until this changes, we mark such values with a place-holder CodeWScope() function).\n" +
                "This format is lossless for imports into 3T MongoChef.");
        // Lays out from the grandparent so that the wrapped label is measured again when its text
        // length changes.
        container.getParent().layout(true, true);
    }

    private void updateEnabledState() {
        commaCheckbox.setEnabled(!options.jsonOptions.exportAsArray);
        // With the array option on, the box is shown checked and disabled. For example, array true
        // and commas false shows checked and disabled; turning the array off enables the box and
        // shows false again, because commaBetweenDocuments was never changed.
        commaCheckbox.setSelection(options.jsonOptions.exportAsArray | options.jsonOptions.commaBetweenDocuments);
    }
}
