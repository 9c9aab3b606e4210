/*
 * Wizard page where the user chooses JSON, CSV or direct export into another collection, with a
 * description of the chosen option beside the radio buttons. createControl preselects a button
 * from the options, and one shared listener rewrites the description whenever a button is
 * selected. handleNext writes the choice into the options and returns the page the wizard should
 * show next.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ExportFormatPage extends WizardPage {
	private final ExportOptions options;
	/**
	 * When false no CSV button is created and radioCSV stays null, so each place that uses it
	 * checks for null first.
	 */
	private final boolean isCSVExportEnabled;
	private Button radioJson;
	private Button radioCSV;

	public ExportFormatPage(ExportOptions options, boolean isCSVExportEnabled) {
		super("Choose Format");
		this.options = options;
		setTitle("Choose export format");
		this.isCSVExportEnabled = isCSVExportEnabled;
	}

	/**
	 * Create contents of the wizard.
	 * @param parent the parent
	 */
	@Override
	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		
		container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().margins(10, 10).numColumns(2).spacing(75, -1).equalWidth(false).create());

		Composite radioContainer = new Composite(container, SWT.SHADOW_NONE);
		GridData gd_radioContainer = DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(false, false).create();
		radioContainer.setLayoutData(gd_radioContainer);

		// Created in the grid right after radioContainer so it takes the second column, beside the
		// buttons.
		Label lblFormatDescr = new Label(container, SWT.WRAP);
		lblFormatDescr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).create());
		
		radioContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String text;
				// The listener reads the buttons' state and never the event, which is what lets
				// createControl call it with a null event.
				if(radioJson.getSelection()) {
					text = "JSON is the standard format to export and import documents. In the next step, you can configure specific JSON format options.";
				} else if (radioCSV != null && radioCSV.getSelection()) {
					text = "Comma Separated Values: Options and fields will be set during the next steps. Choose this if you want to export your documents to other applications such as MS Excel.";
				} else {
					text = "Choose this if you want to export your documents directly into another collection (possibly on another server). The target collection can be selected in the next step.";
				}
				lblFormatDescr.setText(text);

				// Re-layout on a later run of the event loop so the label gets its new height.
				container.getDisplay().asyncExec(() -> container.getParent().layout(true, true));
			}
		};

		radioJson = new Button(radioContainer, SWT.RADIO);
		radioJson.setText("JSON");
		radioJson.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		radioJson.addSelectionListener(selectionListener);
		
		if (isCSVExportEnabled) {
			radioCSV = new Button(radioContainer, SWT.RADIO);
			radioCSV.setText("CSV");
			radioCSV.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());	
			radioCSV.addSelectionListener(selectionListener);
		}
		
		Button radioCollection = new Button(radioContainer, SWT.RADIO);
		radioCollection.setText("Another collection");
		radioCollection.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		radioCollection.addSelectionListener(selectionListener);
		
		// A collection target wins over the format, and a CSV format selects CSV only when its
		// button exists; anything else falls back to JSON.
		if (options.getTarget() == ExportContainer.COLLECTION) {
			radioCollection.setSelection(true);
		} else if(radioCSV != null && options.getExportFormat() == ExportFormat.CSV) {
			radioCSV.setSelection(true);
		} else {
			radioJson.setSelection(true);
		}
		// Called directly so the description matches the preselected button before the user clicks
		// anything.
		selectionListener.widgetSelected(null);
		
		setControl(container);
		setPageComplete(true);

		// Re-layout the page on a later run of the event loop.
		container.getDisplay().asyncExec(() -> container.getParent().layout(true, true));
	}
	
	/**
	 * @param jsonPage the page to go to when choosing JSON.
	 * @param csvPage the page to go to when choosing CSV.
	 * @param collectionPage the page to go to when choosing to export directly to a collection.
	 * @return the corresponding page from above.
	 */
	public IWizardPage handleNext(IWizardPage jsonPage, IWizardPage csvPage, IWizardPage collectionPage) {
		// The JSON branch writes nothing into the options; CSV sets only the format, and the
		// collection branch sets the target and fixes the format to JSON_MONGO_SHELL.
		if(radioJson.getSelection()) {
			return jsonPage;
		} else if (radioCSV != null && radioCSV.getSelection()){
			options.setExportFormat(ExportFormat.CSV);
			return csvPage;
		} else {
			options.setTarget(ExportContainer.COLLECTION);
			options.setExportFormat(ExportFormat.JSON_MONGO_SHELL);
			return collectionPage;
		}
		
	}
}
