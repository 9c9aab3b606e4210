/*
 * Builds the wizard page where a user picks CSV delimiter, quote character, line ending,
 * control-character escaping, null handling and header row. Each control starts from the matching
 * field of the shared options object's csvOptions and writes back to that field from its own
 * listener, so the options object always holds the current choice and nothing is collected when
 * the page closes. The preset delimiter radios and the "Other" radio plus text field work
 * together: changing the text selects "Other" and clears the presets by hand.
 */
package t3.utils.export;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Wizard page whose only state is the shared options object; every edit is written straight into
 * its csvOptions.
 */
public class ExportCSVOptions extends WizardPage {

    private final ExportOptions options;

    public ExportCSVOptions(ExportOptions options) {
        super("Specify CSV export options");
        this.options = options;
        setTitle("Choose CSV format options");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().margins(10, 10).create());

        Group groupContainer = new Group(container, SWT.SHADOW_NONE);
        groupContainer.setText("Choose delimiters");
        groupContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        groupContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(20, 5).create());

        // The two arrays are paired by index, so a new preset needs an entry at the same position
        // in both.
        char[] delims = {',', ';', '\t', ' ', '.', '&', '-', '/'};
        // SWT reads a single '&' in button text as a mnemonic marker, so "&&" is needed to show a
        // literal ampersand.
        String[] delimsNames = {"Comma (,)", "Semicolon (;)", "TAB (\\t)", "Space ( )", "Dot (.)", "Ampersand (&&)", "Dash (-)", "Slash (/)"};
        assert (delims.length == delimsNames.length);

        // Stays true only if no preset equals the stored delimiter. For example, a stored '|'
        // matches none of the eight presets, so "Other" is selected and the field shows "|".
        boolean customDelimiter = true;
        for (int i = 0; i < delims.length; i++) {
            Button button = new Button(groupContainer, SWT.RADIO);
            button.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.LEFT, SWT.FILL).create());
            button.setText(delimsNames[i]);
            final char delimiter = delims[i];
            button.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    // Radio buttons also raise this event when they are deselected, so only the
                    // newly selected button writes its character.
                    if (button.getSelection()) {
                        options.csvOptions.delimiter = delimiter;
                    }
                }
            });
            if (options.csvOptions.delimiter == delimiter) {
                button.setSelection(true);
                customDelimiter = false;
            }
        }

        Button customButton = new Button(groupContainer, SWT.RADIO);
        customButton.setText("Other:");
        customButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.LEFT, SWT.FILL).create());

        final Text txtCustom = new Text(groupContainer, SWT.BORDER);
        txtCustom.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
        // Only the first character is ever read, so input is capped at one character.
        txtCustom.setTextLimit(1);
        if (customDelimiter) {
            customButton.setSelection(true);
            txtCustom.setText(String.valueOf(options.csvOptions.delimiter));
        }

        // Typing in the field selects "Other" and clears the preset radio siblings. Clearing
        // the field keeps the previous delimiter rather than storing an empty value.
        txtCustom.addModifyListener(new ModifyListener() {
            @Override public void modifyText(ModifyEvent e) {
                // Setting a radio's selection in code does not clear its siblings, so each preset
                // Button is deselected here. The Text child is skipped by the instanceof test.
                for (Control child : groupContainer.getChildren()) {
                    if (child instanceof Button && child != customButton) {
                        ((Button) child).setSelection(false);
                    }
                }
                customButton.setSelection(true);
                if (txtCustom.getText().length() > 0) {
                    options.csvOptions.delimiter = txtCustom.getText().charAt(0);
                }
            }
        });

        customButton.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // When "Other" is picked with an empty field, the current delimiter is copied in
                // first so that charAt(0) below has a character to read. SWT's setText also fires
                // the modify listener above.
                if (txtCustom.getText().isEmpty()) {
                    txtCustom.setText(String.valueOf(options.csvOptions.delimiter));
                }
                if (customButton.getSelection()) {
                    options.csvOptions.delimiter = txtCustom.getText().charAt(0);
                }
            }
        });

        Composite encapsulate = new Composite(container, SWT.NONE);
        encapsulate.setLayout(DpiGridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).create());
        Label lblEnclose = new Label(encapsulate, SWT.NONE);
        lblEnclose.setText("Encapsulate complex values with:");
        Text txtEnclose = new Text(encapsulate, SWT.BORDER);
        txtEnclose.setTextLimit(1);
        txtEnclose.setText(String.valueOf(options.csvOptions.encapsulator));
        txtEnclose.setLayoutData(DpiGridDataFactory.swtDefaults().hint(50, -1).create());
        txtEnclose.addModifyListener(new ModifyListener() {
            @Override public void modifyText(ModifyEvent e) {
                // An emptied field falls back to a double quote in the options, although the field
                // itself stays blank.
                if (txtEnclose.getText().length() == 0) {
                    options.csvOptions.encapsulator = '"';
                } else {
                    options.csvOptions.encapsulator = txtEnclose.getText().charAt(0);
                }
            }
        });

        Composite recordSeparator = new Composite(container, SWT.NONE);
        recordSeparator.setLayout(DpiGridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).create());
        Label lblRecordSeparator = new Label(recordSeparator, SWT.NONE);
        lblRecordSeparator.setText("Record Separator:");
        final Combo comboRecordSeparator = new Combo(recordSeparator, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboRecordSeparator.setItems(new String[]{"Unix (\\n)", "Windows (\\r\\n)"});
        // The item order fixes the mapping: index 0 is Unix LF and index 1 is Windows CRLF. The
        // listener below relies on the same order.
        comboRecordSeparator.select(options.csvOptions.isUnixLF ? 0 : 1);
        comboRecordSeparator.setLayoutData(DpiGridDataFactory.swtDefaults().create());

        comboRecordSeparator.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                options.csvOptions.isUnixLF = (comboRecordSeparator.getSelectionIndex() == 0);
            }
        });

        final Button chkEscape = new Button(container, SWT.CHECK);
        chkEscape.setText("Escape control characters in strings (with \\)");
        chkEscape.setSelection(options.csvOptions.isEscapeControlChars);
        chkEscape.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                options.csvOptions.isEscapeControlChars = chkEscape.getSelection();
            }
        });

        final Button chkNullEmpty = new Button(container, SWT.CHECK);
        chkNullEmpty.setText("Leave null fields empty");
        chkNullEmpty.setSelection(options.csvOptions.isLeaveNullEmpty);
        chkNullEmpty.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                options.csvOptions.isLeaveNullEmpty = chkNullEmpty.getSelection();
            }
        });

        final Button chkAddHeaders = new Button(container, SWT.CHECK);
        chkAddHeaders.setText("Add column headers");
        chkAddHeaders.setSelection(options.csvOptions.isAddColHeaders);
        chkAddHeaders.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                options.csvOptions.isAddColHeaders = chkAddHeaders.getSelection();
            }
        });

        setControl(container);
        // Every option already has a value from csvOptions, so the page counts as complete as soon
        // as it is built.
        setPageComplete(true);
    }
}
