/*
 * Collects a new document either as a bare _id of a chosen type or as hand-written JSON, on two
 * tabs of one dialog. open records database.collection as the parent, the primary key as the key,
 * and its type. createDialogArea then builds an "Empty Document" tab from the base key, type and
 * value inputs, plus a JSON tab whose text starts as the serialized _id. On OK, the empty-document
 * tab regenerates the JSON from the value editor, while the JSON tab must first pass the
 * validation callback; either way, getJson holds the document text after a successful OK. A
 * "Validate JSON" button is shown while the JSON tab is selected.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class AddDocDialog extends KeyValueDialog {

    protected TabFolder tabFolder;
    private JsonEditor jsonEditor;
    private IDocument jsonDocument;
    private JsonValidationCallback validationCallback;
    /**
     * Set by open; when true, the JSON tab is selected instead of the empty-document tab.
     */
    private boolean showJsonFirst = false;
    /**
     * Caret offset applied to the JSON editor when it is created.
     */
    private int initialCursorPos = 0;
    protected TabItem tabItemEmptyDoc;

    public AddDocDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, JsonValidationCallback validationCallback) {
        super(parent, valueConverter, cellEditorProvider);
        this.validationCallback = validationCallback;
    }

    /**
     * Sets the result fields before the base open builds the dialog area, and clears resValue each
     * time so nothing from an earlier run remains; for example, database "shop" and collection
     * "orders" give the parent "shop.orders".
     */
    public int open(String database, String collection, String primaryKey, FieldType type, boolean showJsonFirst) {
        resParentField = database + "." + collection;
        resFieldName = primaryKey;
        resFieldType = type;
        resValue = null;

        this.showJsonFirst = showJsonFirst;

        return super.open();
    }

    /**
     * The thirteen types offered for the _id; NULL is not among them.
     */
    protected void createSelectableTypes() {
        selectableTypes = new FieldType[]{FieldType.STRING,
                FieldType.BINARY,
                FieldType.BOOLEAN,
                FieldType.CODE, FieldType.CODE_WITH_SCOPE,
                FieldType.DATE,
                FieldType.DBREF,
                FieldType.NUMBER, FieldType.NUMBER_INT, FieldType.NUMBER_LONG,
                FieldType.OBJECT_ID,
                FieldType.SYMBOL,
                FieldType.TIMESTAMP};
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add Document");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(DpiGridLayoutFactory.swtDefaults()
                                                .numColumns(1)
                                                .equalWidth(false)
                                                .create());

        //Create a tabFolder in which we can put our JsonEditor
        tabFolder = new TabFolder(parent, SWT.NONE);
        tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults()
                                                    .align(GridData.FILL, GridData.FILL)
                                                    .grab(true, true).create());

        // The base content area is parented to the tab folder so that it can serve as the first
        // tab's control.
        Composite contentArea = (Composite) super.createDialogArea(tabFolder);

        tabItemEmptyDoc = new TabItem(tabFolder, SWT.NONE);
        tabItemEmptyDoc.setText("Empty Document");
        tabItemEmptyDoc.setControl(contentArea);

        addKeyInput(contentArea);
        // The key is fixed to the primary key name, and matching the background makes the field
        // look like a label.
        txtKey.setEditable(false);
        txtKey.setBackground(contentArea.getBackground());

        addTypeInput(contentArea);
        addValueInput(contentArea);

        final TabItem tabItemJson = new TabItem(tabFolder, SWT.NONE);
        tabItemJson.setText("JSON");
        final Composite jsonPane = createJsonEditor(tabFolder);
        tabItemJson.setControl(jsonPane);

        // Builds the initial JSON from the value editor's current value, so the JSON tab starts
        // with the same _id as the empty-document tab.
        String json = generateEmptyDocJson();
        this.jsonDocument.set(json);

        if (showJsonFirst) {
            tabFolder.setSelection(tabItemJson);
        }

        // Shows the Validate button on the JSON tab and hides it on the other tab;
        // createButtonsForButtonBar creates the button hidden.
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button btn = getButton(IDialogConstants.CLIENT_ID);
                btn.setVisible(e.item == tabItemJson);
            }
        });

        return contentArea;
    }

    protected String generateEmptyDocJson() {
        // For example, if the serializer returns the text 42 for the current value, the result is
        // an opening brace, a newline, four spaces, "_id": 42, a newline and a closing brace.
        String json = "{\n    \"_id\": ";
        json += valueConverter.getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(valueEditor.getValue()).text;
        json += "\n}";
        return json;
    }

    protected Composite createJsonEditor(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(DpiGridLayoutFactory.swtDefaults()
                                            .numColumns(1)
                                            .equalWidth(false)
                                            .spacing(5, 5)
                                            .margins(5, 5).create());

        // Size hints are 450 pixels wide and ten lines of the editor's line height tall, in
        // logical pixels.
        jsonEditor = new JsonEditor(container, SWT.BORDER, 13);
        jsonEditor.setLayoutData(DpiGridDataFactory.swtDefaults()
                                            .align(GridData.FILL, GridData.FILL)
                                            .grab(true, true)
                                            .hint(450, SwtUtils.physical2LogicalY(jsonEditor.getLineHeight()) * 10).create());

        // Kept so that getJson, okPressed and createDialogArea can read and write the editor text
        // directly.
        jsonDocument = jsonEditor.getDocument();

        jsonEditor.setSelection(initialCursorPos, initialCursorPos);

        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        parent.setLayoutData(DpiGridDataFactory.swtDefaults()
                                                .align(GridData.FILL, GridData.CENTER)
                                                .grab(true,false).create());
        // CLIENT_ID identifies this button in buttonPressed and in the tab selection listener.
        Button btn = createButton(parent, IDialogConstants.CLIENT_ID, "&Validate JSON", false);
        btn.setVisible(false);

        // The spacer takes up the horizontal space, pushing Add and Cancel to the right edge, away
        // from the Validate button.
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(DpiGridDataFactory.swtDefaults()
                                                .align(GridData.FILL, GridData.CENTER)
                                                .grab(true,false).create());

        GridLayout layout = (GridLayout) parent.getLayout();
        // createButton adds a grid column for each button it creates, but a plain Label does not,
        // so the column count is raised by one here for the spacer.
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;

        createButton(parent, IDialogConstants.OK_ID, "&Add Document", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // With no tab selected, there is no way to tell which input to use, so OK does nothing.
        TabItem[] selItems = tabFolder.getSelection();
        if (selItems == null || selItems.length < 1) {
            return;
        }
        if (selItems[0] == this.tabItemEmptyDoc) {
            // Overwrites any edits made on the JSON tab, so the result reflects the empty-document
            // inputs whenever that tab is active.
            String json = generateEmptyDocJson();
            this.jsonDocument.set(json);
        } else {
            //JSON tabItem is active - check if there is valid JSON
            try {
                validationCallback.validateJson(getJson());
            } catch (JsonParseException ex) {
                MessageDialog.openInformation(getShell(),
                        "JSON Validation",
                        ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                // Moves the caret to the error offset and focuses the editor text; returning here
                // keeps the dialog open.
                jsonEditor.setSelection(ex.getErrPos(), ex.getErrPos());
                jsonEditor.getViewer().getTextWidget().setFocus();
                return;
            }
        }

        super.okPressed();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Validation leaves the dialog open whatever the outcome; every other button gets the
        // default handling.
        if (buttonId == IDialogConstants.CLIENT_ID) {
            //Validate JSON pressed
            try {
                validationCallback.validateJson(getJson());
                MessageDialog.openInformation(getShell(),
                        "JSON Validation",
                        "Document contains valid JSON.");
            } catch (JsonParseException ex) {
                MessageDialog.openInformation(getShell(),
                        "JSON Validation",
                        ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
                jsonEditor.setSelection(ex.getErrPos(), ex.getErrPos());
                jsonEditor.getViewer().getTextWidget().setFocus();
            }
        } else {
            super.buttonPressed(buttonId);
        }
    }

    public String getJson() {
        return this.jsonDocument.get();
    }


}
