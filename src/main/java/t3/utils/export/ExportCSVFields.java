/*
 * A wizard page where the user builds an ordered list of fields for CSV export: a tree on the left
 * shows the fields found in a schema document, and a flat list on the right holds the chosen
 * fields. Every add, remove and move method edits the single chosenFields list, hands that list
 * back to the right-hand viewer as input, and sets the page complete only while the list is
 * non-empty. A schema scan reports back through schemaScanDone, which moves to the display thread,
 * installs the scanned document and, if nothing is chosen yet, fills the list with its leaf
 * fields. createControl must run before any method that touches the viewers; setSchemaDoc alone
 * tolerates being called earlier.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.docsview.DocumentsTreeContentProvider;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.json.JSONEscapers;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Wizard step to specify the CSV export fields.
 *
 */
public class ExportCSVFields extends WizardPage implements SchemaScanner.Callback {

	/**
	 * The one ordered list behind the right-hand viewer and returned by getChosenFields; it
	 * accepts duplicates, so adding a field twice gives two rows, and every change is followed by
	 * setInput so the viewer re-reads it.
	 */
	protected List<Field> chosenFields = new ArrayList<>();
	protected Text txtFieldName;
	protected Label lblChooseFields;
	protected Tree treeSelectableFields = null;
	protected TreeViewer tvSelectableFields = null;
	protected Tree chosenFieldsTable;
	protected TreeViewer tvChosenFields;
	/**
	 * Starts as an empty Document rather than null, so the add-all menu entries have a document to
	 * read before any scan has finished.
	 */
	protected Document schemaDoc = new Document();

	public ExportCSVFields() {
		super("Specify CSV export fields");
		setTitle("Choose CSV fields");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().create());

		// Fills and grabs the available space with a preferred size of 600 by 300, in a two-column
		// grid: discovered fields on the left, chosen fields on the right.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(600, 300).create());
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).create());

		// GridLayout places children in creation order, so this order gives the two header labels
		// as the first row and the two columns as the second row, with the manual-entry row after
		// them.
		createHeaders(container);
		createLeftCol(container);
		createRightCol(container);
		createButtonsGroup(container);

		setControl(container);
		// The page starts out complete; once fields are added or removed, or the page is shown,
		// completion follows whether any field is chosen.
		setPageComplete(true);
	}

	protected void createHeaders(Composite parent) {
		lblChooseFields = new Label(parent, SWT.NONE);
		lblChooseFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		lblChooseFields.setText("Discovered Fields:");

		Label lblSelFields = new Label(parent, SWT.NONE);
		lblSelFields.setText("Chosen Fields:");
	}

	protected Composite createLeftCol(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the tree container, and beside it the narrow column holding the add
		// buttons.
		container.setLayout(Components.zeroMarginGridLayout(2));

		Composite treeContainer = new Composite(container, SWT.NONE);
		treeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		treeSelectableFields = new Tree(treeContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		if (OperatingSystem.isWindows()) {
			treeSelectableFields.setLinesVisible(false);
		} else {
			treeSelectableFields.setLinesVisible(true);
		}

		TreeColumn keyColumn = new TreeColumn(treeSelectableFields, SWT.NONE);
		keyColumn.setText("Fields");

		// The single column gets weight 20, and because it is the only weighted column it takes
		// the whole width of the tree container.
		TreeColumnLayout layout = new TreeColumnLayout();
		layout.setColumnData(keyColumn, new ColumnWeightData(20));
		treeContainer.setLayout(layout);

		tvSelectableFields = new TreeViewer(treeSelectableFields);
		TreeViewerColumn tvKeyColumn = new TreeViewerColumn(tvSelectableFields, keyColumn);

		// fields expression view on left
		DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
		contentProvider.setSortKeys(true);
		tvSelectableFields.setContentProvider(contentProvider);
		// Shows only the field's own name, escaped for display; the chosen list on the right shows
		// the full path instead, and null or non-Field elements get empty text.
		tvKeyColumn.setLabelProvider(new TypeIconTreeLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element == null) {
					return "";
				} else if (element instanceof Field) {
					return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
				}

				return "";
			}
		});

		treeSelectableFields.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				addFields();
			}
		});

		treeSelectableFields.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter does the same as a double-click or the " > " button: it appends every
				// selected field.
				if (e.keyCode == SWT.CR || (e.keyCode == SWT.KEYPAD_CR)) {
					addFields();
				} else if (e.keyCode == 'a') {
					// MOD1 is SWT's primary modifier (Ctrl, or Command on macOS), so this is
					// select-all; doit = false stops the tree from also handling the key itself.
					if ((e.stateMask & SWT.MOD1) > 0) {
						treeSelectableFields.selectAll();
						e.doit = false;
					}
				}
			}

		});

		treeSelectableFields.setFocus();

		/// buttons add add (>) and add options (>>) for left col
		{
			Composite subContainer = new Composite(container, SWT.NONE);
			subContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
			subContainer.setLayout(Components.zeroMarginGridLayout(1));

			Button btnAdd = new Button(subContainer, SWT.PUSH);
			btnAdd.setText(" > ");
			btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
			btnAdd.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					addFields();
				}
			});

			Button btnAddOptions = new Button(subContainer, SWT.PUSH);
			btnAddOptions.setText(">>");
			btnAddOptions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			btnAddOptions.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// A new popup menu is built on each click; none of its three entries clears
					// the list first, so they append to whatever is already chosen.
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

					addOptionsMenu.setLocation(btnAddOptions.toDisplay(btnAddOptions.getLocation().x, btnAddOptions.getLocation().y));
					addOptionsMenu.setVisible(true);
				}
			});
		}

		return container;
	}

	protected Composite createRightCol(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());

		Composite containerTable = new Composite(container, SWT.NONE);
		// Spans one column and three rows, so the up, remove and down buttons stack in the second
		// grid column beside the list.
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

		chosenFieldsTable = new Tree(containerTable, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		chosenFieldsTable.setHeaderVisible(false);
		if (OperatingSystem.isWindows()) {
			chosenFieldsTable.setLinesVisible(false);
		} else {
			chosenFieldsTable.setLinesVisible(true);
		}

		chosenFieldsTable.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Delete removes all selected rows; doit = false keeps the key from being handled
				// further.
				if (e.keyCode == SWT.DEL) {
					removeFields();
					e.doit = false;
				} else if (e.keyCode == 'a') {
					if ((e.stateMask & SWT.MOD1) > 0) {
						chosenFieldsTable.selectAll();
						e.doit = false;
					}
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

		// A flat content provider: a List input becomes its elements, no element has children, and
		// any other input shows nothing, so the tree acts as a plain single-column list.
		tvChosenFields.setContentProvider(new ITreeContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					return ((List<?>) inputElement).toArray();
				}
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

		// buttons to the right of chosenFieldsTable

		Button btnUp = new Button(container, SWT.PUSH);
		btnUp.setText("\u2191"); //$NON-NLS-1$
		// Up is aligned to the bottom and down to the top of cells that grab extra height, which
		// keeps the three buttons grouped around the middle of the list.
		btnUp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true));
		btnUp.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				moveFieldUp();
			}

		});

		Button btnRemove = new Button(container, SWT.PUSH);
		btnRemove.setText(" \u2715 "); //$NON-NLS-1$
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		btnRemove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				removeFields();
			}
		});

		Button btnDown = new Button(container, SWT.PUSH);
		btnDown.setText("\u2193"); //$NON-NLS-1$
		btnDown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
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
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3)
		        .extendedMargins(0, 0, 16, 0).margins(0, 0).create());

		Label infoLabel = new Label(container, SWT.NONE);
		infoLabel.setText("Add a field manually: ");

		txtFieldName = new Text(container, SWT.BORDER);
		txtFieldName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtFieldName.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// The text box is cleared after Enter even when the entry was blank and nothing
				// was added.
				if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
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

	protected void updateContents() {
		// A null schema document gives the left tree a null input, which leaves it empty.
		tvSelectableFields.setInput((schemaDoc == null) ? null : schemaDoc.getFieldsSorted());
		tvChosenFields.setInput(chosenFields);

		// refresh(true) also updates the labels of elements that are already shown, not just the
		// structure.
		tvChosenFields.refresh(true);
		tvSelectableFields.refresh(true);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Adds a field to the chosenFieldsTable from the field name field.
	 */
	private void addManualField() {
		// Blank or whitespace-only entries are ignored, but a non-blank entry is stored untrimmed,
		// so " id " becomes a field named " id ". Its type is UNKNOWN because no schema
		// information backs it.
		if (txtFieldName.getText().trim().isEmpty()) {
			return;
		}

		Field field = new Field(txtFieldName.getText(), FieldType.UNKNOWN);
		chosenFields.add(field);
		tvChosenFields.setInput(chosenFields);
		// The new field is selected, and the true argument scrolls it into view.
		tvChosenFields.setSelection(new StructuredSelection(field), true);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Adds fields to the chosenFieldsTable by copying them from the selectableFieldsTable.
	 */
	private void addFields() {
		// Reads the SWT selection directly; each item's data is the element the viewer placed
		// there, and items whose data is not a Field are skipped.
		TreeItem[] selFields = treeSelectableFields.getSelection();

		if (selFields == null || selFields.length == 0) {
			return;
		} else {
			for (TreeItem selField: selFields) {
				if (selField.getData() instanceof Field) {
					chosenFields.add((Field) selField.getData());
				}
			}
		}

		tvChosenFields.setInput(chosenFields);
		tvChosenFields.refresh(true);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Copy all fields from the selectableFieldsTable and add them to chosenFieldsTable.
	 * @param leafFieldsOnly	copy scalar fields only (omit parent fields)
	 */
	private void addAllFields(boolean leafFieldsOnly) {
		// Takes the document's embedded fields, limited to leaf (non-parent) fields when
		// leafFieldsOnly is true, and appends them in the order the document returns them.
		List<Field> allFields = schemaDoc.getEmbeddedFields(leafFieldsOnly);
		for (Field field: allFields) {
			chosenFields.add(field);
		}

		tvChosenFields.setInput(chosenFields);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Copy all top-level fields from the selectableFieldsTable and add them to chosenFieldsTable.
	 */
	private void addTopLevelFields() {
		// Appends the document's own getFields list, which the menu offers as the top-level
		// fields.
		for (Field field: schemaDoc.getFields()) {
			chosenFields.add(field);
		}

		tvChosenFields.setInput(chosenFields);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Remove selected fields from the chosenFieldsTable.
	 */
	private void removeFields() {
		TreeItem[] selFields = chosenFieldsTable.getSelection();

		for (TreeItem selField: selFields) {
			// List.remove(Object) drops only the first element equal to each selected item's data,
			// so an equal duplicate that is not selected can still remain.
			chosenFields.remove(selField.getData());
		}
		tvChosenFields.setInput(chosenFields);

		setPageComplete(chosenFields.size() > 0);
	}

	/**
	 * Get the first field in selection model from the list
	 * @return the selected item index, -1 if not found
	 */
	private int getSelectionIndex() {
		// With several rows selected, only the first one counts, so the move buttons shift a
		// single field at a time.
		TreeItem[] selItems = chosenFieldsTable.getSelection();
		if (selItems == null || selItems.length == 0) {
			return -1;
		}

		Field selField = (Field) selItems[0].getData();
		// Compares by identity and returns the first match: in [a, b, a], where both a rows are
		// the same object, selecting either a row gives index 0.
		for (int i = 0; i < chosenFields.size(); i++) {
			if (chosenFields.get(i) == selField) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the selected variable from the list and moves it up a row
	 */
	private void moveFieldUp() {
		int selIndex = getSelectionIndex();
		if (selIndex < 0) {
			return;
		}

		// The top row cannot move up. For [a, b, c] with b selected, index 1 is removed to give
		// [a, c], then b is inserted at index 0 to give [b, a, c].
		if (selIndex == 0) {
			return;
		}

		Field field = chosenFields.get(selIndex);
		chosenFields.remove(selIndex);
		chosenFields.add(selIndex - 1, field);
		tvChosenFields.setInput(chosenFields);;
	}

	/**
	 * Gets the selected variable from the list and moves it down a row.
	 */
	private void moveFieldDown() {
		int selIndex = getSelectionIndex();
		if (selIndex < 0) {
			return;
		}

		// The last row cannot move down. For [a, b, c] with b selected, b is removed and
		// reinserted at index 2, giving [a, c, b].
		if (selIndex == chosenFields.size() - 1) {
			return;
		}

		Field field = chosenFields.get(selIndex);
		chosenFields.remove(selIndex);
		chosenFields.add(selIndex + 1, field);
		tvChosenFields.setInput(chosenFields);;
	}

	/**
	 * Sets chosen field names.
	 */
	public void setChosenFieldNames(List<String> fieldNames) {
		// Replaces the whole list with UNKNOWN-typed fields built from the names; it neither
		// resets viewer input nor updates completion, which setVisible rechecks when the page is
		// shown.
		chosenFields.clear();
		for (String fieldName: fieldNames) {
			chosenFields.add(new Field(fieldName, FieldType.UNKNOWN));
		}
	}

	/**
	 * Sets the schema doc.
	 * @param schemaDoc the doc to set
	 */
	public void setSchemaDoc(Document schemaDoc) {
		// Stored even when the controls do not exist yet; the tree only gets the sorted fields
		// here once it exists and has not been disposed.
		this.schemaDoc = schemaDoc;

		if (treeSelectableFields == null || treeSelectableFields.isDisposed()) {
			return;
		}

		tvSelectableFields.setInput(schemaDoc.getFieldsSorted());
	}

	/**
	 * @return chosen fields
	 */
	public List<Field> getChosenFields() {
		// Returns the live list that the page keeps editing, not a snapshot.
		return chosenFields;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The list can change while the page is hidden, for example through
			// setChosenFieldNames, so completion is recomputed each time the page becomes visible.
			setPageComplete(chosenFields.size() > 0);
		}
		super.setVisible(visible);
	}

	@Override
	public void schemaScanDone(final Document schemaDocument, boolean errorOccurred) {
		// Stops early if the wizard's shell is already gone; otherwise the work is posted with
		// asyncExec, so the widgets are only touched on the display thread.
		if (getShell().isDisposed()) {
			return;
		}

		getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				Logger.debug("schema scan done");
				// Checked again inside the runnable, because the page can be disposed between
				// posting and running.
				if (treeSelectableFields.isDisposed()) {
					return;
				}

				// Build the whole field list from all schema documents.
				setSchemaDoc(schemaDocument);

				// Put all original, leaf object fields to the output list
				// Seems to be sensible by default.
				if (chosenFields.size() == 0) {
					// Defaults to the new document's leaf fields only when the list is still
					// empty, so a list set earlier or already built by the user is kept as it is.
					List<Field> leafFields = schemaDoc.getEmbeddedFields(true);
					chosenFields.addAll(leafFields);
					updateContents();
				}
			}

		});
	}
}
