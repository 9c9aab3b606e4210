/*
 * A modal dialog for building an ordered list of Field objects. The left tree lists the schema
 * document's fields, the right flat list shows the fields chosen so far, and a text box adds names
 * that were typed in by hand. createDialogArea builds the header row, both columns and the
 * manual-entry row in a two-column grid, and updateContents loads both viewers. Every add, remove
 * and move handler first edits the shared chosenFields list and then sets that list again as the
 * tvChosenFields input, so the list is the model and the viewer is redrawn from it. Callers can
 * preload names with setChosenFieldNames and read the result with getChosenFields.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.OperatingSystem;
import t3.utils.docsview.DocumentsTreeContentProvider;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.json.JSONEscapers;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * This dialog offers a two-column display for choosing field names. One column displays
 * available fields from the schema document, and the other column displays chosen fields with the ability to reorder
 * them.
 * The user can manually enter a field name that is not in the schema fields list.
 */
public class FieldChooserTwoColsDialog extends SmartSizeDialogBase {
    /**
     * Model behind the right column; its order is the display order. Adds never check for an
     * existing entry, so the same Field can appear more than once.
     */
    protected List<Field> chosenFields = new ArrayList<>();
    /**
     * May be null, both from the constructor and from setSchemaDoc; each method that reads it
     * checks for null first.
     */
    protected Document schemaDoc;

    protected Text txtFieldName;
    protected Label lblChooseFields;
    /**
     * Stays null until createLeftCol runs; setSchemaDoc tests for null or disposed to tell whether
     * the widgets exist yet.
     */
    protected Tree treeSelectableFields = null;
    protected TreeViewer tvSelectableFields = null;
    protected Tree chosenFieldsTable;
    protected TreeViewer tvChosenFields;

    /**
     * The schema document may be null here and supplied later through setSchemaDoc.
     */
    public FieldChooserTwoColsDialog(Shell parentShell, Document schemaDoc) {
        super(parentShell);
        setShellText("Choose Fields");
        this.schemaDoc = schemaDoc;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // The 600x300 hint sets the area's preferred size, and grab lets it stretch when the
        // dialog is resized.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).hint(600, 300).
                grab(true, true).create());
        container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).create());

        // The call order matters: GridLayout fills cells row by row in creation order, so the two
        // labels form the first row above the left and right columns.
        createHeaders(container);
        createLeftCol(container);
        createRightCol(container);
        createButtonsGroup(container);
        return container;
    }

    protected void createHeaders(Composite parent) {
        lblChooseFields = new Label(parent, SWT.NONE);
        lblChooseFields.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(false, false).create());
        lblChooseFields.setText("Discovered Fields:");

        Label lblSelFields = new Label(parent, SWT.NONE);
        lblSelFields.setText("Chosen Fields:");
    }

    protected Composite createLeftCol(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
        // Two columns put the field tree and the narrow button strip side by side.
        container.setLayout(Components.zeroMarginGridLayout(2));

        Composite treeContainer = new Composite(container, SWT.NONE);
        treeContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());

        // MULTI lets the user select several fields so that addFields can add them all in one
        // action.
        treeSelectableFields = new Tree(treeContainer, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
        if (OperatingSystem.isWindows()) {
            treeSelectableFields.setLinesVisible(false);
        } else {
            treeSelectableFields.setLinesVisible(true);
        }

        TreeColumn keyColumn = new TreeColumn(treeSelectableFields, SWT.NONE);
        keyColumn.setText("Fields");
        // TreeColumnLayout must be set on the tree's parent; with one column, the weight makes
        // that column fill the container's full width.
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(keyColumn, new ColumnWeightData(20));
        treeContainer.setLayout(layout);

        tvSelectableFields = new TreeViewer(treeSelectableFields);
        TreeViewerColumn tvKeyColumn = new TreeViewerColumn(tvSelectableFields, keyColumn);

        // Sorting of keys is switched on; the input list comes from getFieldsSorted, which is set
        // in updateContents and setSchemaDoc.
        DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
        contentProvider.setSortKeys(true);
        tvSelectableFields.setContentProvider(contentProvider);

        // Shows only the field's own name, escaped for display with JSONEscapers; null and
        // non-Field elements get an empty label.
        tvKeyColumn.setLabelProvider(new TypeIconTreeLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element == null)
                    return "";

                if (element instanceof Field) {
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
                } else {
                    return "";
                }
            }

        });

        // A double-click adds the whole current selection, not only the row that was clicked.
        treeSelectableFields.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                addFields();
            }
        });
        // Enter or keypad Enter adds the selection. MOD1+A (Ctrl, or Command on Mac) selects every
        // row, and doit=false stops the widget's own handling of that key.
        treeSelectableFields.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == '\r' || e.keyCode == SWT.KEYPAD_CR) {
                    addFields();
                } else if (e.keyCode == 'a' && ((e.stateMask & SWT.MOD1) > 0)) {
                    treeSelectableFields.selectAll();
                    e.doit = false;
                }
            }
        });
        treeSelectableFields.setFocus();

        /* sub-container for buttons */
        Composite subContainer = new Composite(container, SWT.NONE);
        // Vertical grab gives the strip the full column height, so the '>' button sits below its
        // cell's centre and '>>' sits above it.
        subContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(false, true).create());
        subContainer.setLayout(Components.zeroMarginGridLayout(1));
        Button btnAdd = new Button(subContainer, SWT.PUSH);
        btnAdd.setText(" > ");
        btnAdd.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.BOTTOM).grab(false, false).create());
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addFields();
            }
        });
        Button btnAddOptions = new Button(subContainer, SWT.PUSH);
        btnAddOptions.setText(">>");
        btnAddOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.TOP).grab(false, false).create());
        btnAddOptions.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A new pop-up menu is built on each click, offering all fields, leaf fields only,
                // or top-level fields only.
                Menu addOptionsMenu = new Menu(getShell(), SWT.POP_UP);
                MenuItem miAllFields = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllFields.setText("&Add All Fields");
                miAllFields.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addAllFields(false);
                    }
                });
                MenuItem miAllLeafFields = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllLeafFields.setText("Add &Leaf Fields Only (omit parent fields)");
                miAllLeafFields.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addAllFields(true);
                    }
                });
                MenuItem miAllTopLevel = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllTopLevel.setText("Add &Top-Level Fields Only");
                miAllTopLevel.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addTopLevelFields();
                    }
                });
                /* this position is calculated relative to the top left corner of the screen */
                addOptionsMenu.setLocation(btnAddOptions.toDisplay(btnAddOptions.getLocation().x, btnAddOptions.getLocation().y));
                addOptionsMenu.setVisible(true);
            }
        });
        return container;
    }

    protected Composite createRightCol(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
        // Two columns: the chosen-fields tree on the left, and the up, remove and down buttons
        // stacked on the right.
        container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());

        Composite containerTable = new Composite(container, SWT.NONE);
        // span(1, 3) lets the tree cover all three rows that the buttons occupy beside it.
        containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).span(1, 3).grab(true, true).create());
        chosenFieldsTable = new Tree(containerTable, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
        chosenFieldsTable.setHeaderVisible(false);
        if (OperatingSystem.isWindows()) {
            chosenFieldsTable.setLinesVisible(false);
        } else {
            chosenFieldsTable.setLinesVisible(true);
        }

        // Delete removes the selected rows. MOD1+A selects all rows, and doit=false stops further
        // handling of the key.
        chosenFieldsTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL) {
                    removeFields();
                    e.doit = false;
                } else if (e.keyCode == 'a' && ((e.stateMask & SWT.MOD1) > 0)) {
                    chosenFieldsTable.selectAll();
                    e.doit = false;
                }
            }
        });

        TreeColumn colFields = new TreeColumn(chosenFieldsTable, SWT.NONE);
        colFields.setText("Field");
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(colFields, new ColumnWeightData(20));
        containerTable.setLayout(layout);

        tvChosenFields = new TreeViewer(chosenFieldsTable);
        new TreeViewerColumn(tvChosenFields, colFields);

        // Shows the field's path name, unlike the left tree, which shows only the bare name.
        tvChosenFields.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element != null && element instanceof Field) {
                    Field field = (Field) element;
                    return field.getPathName();
                }
                return "";
            }
        });

        // Flat content provider: a List input becomes the top-level rows, and hasChildren is
        // always false, so no row can expand. Any other input gives an empty list.
        tvChosenFields.setContentProvider(new ITreeContentProvider() {
            @Override
            @SuppressWarnings("rawtypes")
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof List)
                    return ((List) inputElement).toArray();
                else
                    return new Object[0];
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }
        });

        Button btnUp = new Button(container, SWT.PUSH);
        btnUp.setText("\u2191");
        // Up and down grab the extra vertical space and hug the middle, with remove centred
        // between them, so the three buttons cluster at mid-height.
        btnUp.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.BOTTOM).grab(false, true).create());
        btnUp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveFieldUp();
            }
        });
        Button btnRemove = new Button(container, SWT.PUSH);
        btnRemove.setText(" \u2715 ");
        btnRemove.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(false, false).create());
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeFields();
            }

        });
        Button btnDown = new Button(container, SWT.PUSH);
        btnDown.setText("\u2193");
        btnDown.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.TOP).grab(false, true).create());
        btnDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveFieldDown();
            }

        });
        return containerTable;
    }

    private void createButtonsGroup(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).span(3, 1).grab(true, false).create());
        container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3).
                extendedMargins(0, 0, 16, 0).margins(0, 0).create());

        Label infoLabel = new Label(container, SWT.NONE);
        infoLabel.setText("Add a field manually: ");

        txtFieldName = new Text(container, SWT.BORDER);
        txtFieldName.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.CENTER).grab(true, false).create());
        txtFieldName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The text is cleared after every Enter, even when addManualField rejected it as
                // blank.
                if (e.keyCode == '\r' || e.keyCode == SWT.KEYPAD_CR) {
                    addManualField();
                    txtFieldName.setText("");
                }
            }
        });

        Button btnManual = new Button(container, SWT.PUSH);
        btnManual.setText("Add");
        btnManual.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addManualField();
                txtFieldName.setText("");
            }
        });
    }

    @Override
    protected void updateContents() {
        // A null schema gives the left viewer a null input. getFieldsSorted supplies the list that
        // the sorting content provider walks.
        tvSelectableFields.setInput((schemaDoc == null) ? null : schemaDoc.getFieldsSorted());
        tvChosenFields.setInput(chosenFields);
        // refresh(true) also updates the labels of items that already exist, not only the
        // structure.
        tvChosenFields.refresh(true);
        tvSelectableFields.refresh(true);
    }

    /**
     * Adds the field designated by the current contents of the manual field name text box into the list of chosen
     * fields. Uses the {@link FieldType#UNKNOWN} type.
     */
    private void addManualField() {
        // Text made only of whitespace is ignored, but other text is stored untrimmed: typing " a
        // " creates a field named " a ".
        if (txtFieldName.getText().trim().isEmpty()) {
            return;
        }
        // A typed name is not looked up in the schema, so it gets the UNKNOWN type.
        Field field = new Field(txtFieldName.getText(), FieldType.UNKNOWN);
        chosenFields.add(field);
        tvChosenFields.setInput(chosenFields);

        // The true argument reveals the new row, scrolling to it at the end of the list.
        tvChosenFields.setSelection(new StructuredSelection(field), true);
    }

    private void addFields() {
        // Reads the raw widget selection; getData returns the element that the viewer bound to
        // each item.
        TreeItem[] selFields = treeSelectableFields.getSelection();
        if (selFields == null || selFields.length == 0)
            return;

        for (TreeItem selField : selFields) {
            if (selField.getData() instanceof Field) {
                // The schema's own Field instance is appended, so chosen entries share objects
                // with schemaDoc.
                chosenFields.add((Field) selField.getData());
            }
        }
        tvChosenFields.setInput(chosenFields);
        tvChosenFields.refresh(true);
    }

    private void addAllFields(boolean leafFieldsOnly) {
        // With no schemaDoc set, there are no fields to add.
        if (schemaDoc == null)
            return;
        // leafFieldsOnly is true from the "Leaf Fields Only" menu item and false from "Add All
        // Fields"; fields are appended even if already chosen.
        List<Field> allFields = schemaDoc.getEmbeddedFields(leafFieldsOnly);
        for (Field field : allFields) {
            chosenFields.add(field);
        }
        tvChosenFields.setInput(chosenFields);
    }

    private void addTopLevelFields() {
        // Like addAllFields, this does nothing without a schemaDoc. Fields are appended even if they
        // were chosen already.
        if (schemaDoc == null)
            return;
        for (Field field : schemaDoc.getFields()) {
            chosenFields.add(field);
        }
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Each selected row's bound element is removed from the model, then the viewer is rebuilt from
     * it.
     */
    private void removeFields() {
        TreeItem[] selFields = chosenFieldsTable.getSelection();
        for (TreeItem selField : selFields) {
            chosenFields.remove(selField.getData());
        }
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Returns the position of the first selected row in chosenFields, or -1 when nothing is
     * selected or no entry matches. Entries are matched by identity, so with [A, B, C] and B
     * selected the result is 1. With several rows selected, only the first one counts.
     */
    private int getSelectionIndex() {
        int selIndex = -1;
        TreeItem[] selItems = chosenFieldsTable.getSelection();
        if (selItems == null || selItems.length == 0) {
            return selIndex;
        }
        // The cast holds because only Field objects are ever added to chosenFields.
        Field selField = (Field) selItems[0].getData();
        for (int i = 0; i < chosenFields.size(); i++) {
            if (chosenFields.get(i) == selField) {
                selIndex = i;
                break;
            }
        }
        return selIndex;
    }

    private void moveFieldUp() {
        int selIndex = getSelectionIndex();
        if (selIndex < 0)
            return; // nothing selected, do nothing
        // The selection index is computed again on each click, so repeated clicks keep moving the
        // same field.
        if (selIndex == 0)
            return; // the first item cannot go up

        // Remove, then insert one slot earlier: [A, B, C] with index 2 becomes [A, B] and then [A,
        // C, B].
        Field field = chosenFields.get(selIndex);
        chosenFields.remove(selIndex);
        chosenFields.add(selIndex - 1, field);
        tvChosenFields.setInput(chosenFields);
    }

    private void moveFieldDown() {
        int selIndex = getSelectionIndex();
        if (selIndex < 0)
            return; // nothing selected, do nothing
        // An empty list never reaches this check, because getSelectionIndex already returned -1.
        if (selIndex == (chosenFields.size() - 1))
            return; // the last item cannot go down

        // Remove, then insert one slot later: [A, B, C] with index 0 becomes [B, C] and then [B,
        // A, C].
        Field field = chosenFields.get(selIndex);
        chosenFields.remove(selIndex);
        chosenFields.add(selIndex + 1, field);
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Replaces the <code>chosenFields</code> of this dialog with a List of {@link Field},
     * one per given name, each of type {@link FieldType#UNKNOWN}.
     */
    public void setChosenFieldNames(List<String> fieldNames) {
        // Clears the list in place, keeping the same instance that the viewer holds as its input.
        // The viewer is not refreshed here, so the new names appear only when the list is next set
        // as input, for example by updateContents.
        chosenFields.clear();
        for (String fieldName : fieldNames) {
            chosenFields.add(new Field(fieldName, FieldType.UNKNOWN));
        }
    }

    /*
     * Allows the schema document to be set after the dialog has been created.
     */
    public void setSchemaDoc(Document schemaDoc) {
        // The value is stored before the widget check so that a later updateContents uses it even
        // when the widgets have not been built yet.
        this.schemaDoc = schemaDoc;
        if (treeSelectableFields == null || treeSelectableFields.isDisposed()) {
            return;
        }
        tvSelectableFields.setInput((schemaDoc == null) ? null : schemaDoc.getFieldsSorted());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is created as the default button, and Cancel follows it.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * @return the chosenFields
     */
    public List<Field> getChosenFields() {
        // Returns the live list itself, so later edits in the dialog, or by the caller, affect the
        // same object.
        return chosenFields;
    }
}
