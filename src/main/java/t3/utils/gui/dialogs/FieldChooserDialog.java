/*
 * Lets the user pick fields of a schema document by typing a name, by selecting one or more
 * entries in a sorted tree, or both. createDialogArea builds a label and text row and a label and
 * tree row, and fills the tree from the document's sorted fields. Enter in either widget and a
 * double-click in the tree all go to okPressed. okPressed gathers the typed name and the selected
 * tree fields into selectedFields before closing, and callers read that list afterwards through
 * getSelectedFields.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.docsview.DocumentsTreeContentProvider;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JSONEscapers;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.SwtUtils;

/**
 * FieldChooserDialog is a Dialog for a user to specify a field, either by text entry or by selecting
 * a field from a tree view.
 */
public class FieldChooserDialog extends SmartSizeDialogBase {

  /**
   * Filled only by okPressed, with the typed name first and then the tree selections.
   * getSelectedFields returns this same list, not a copy.
   */
  protected List<Field> selectedFields = new ArrayList<>();

  protected final Document schemaDoc;

  protected Tree treeIndexFields;
  protected Text txtFieldName;
  protected Label lblFieldName;
  protected Label lblChooseFields;

  public FieldChooserDialog(final Shell parentShell, final Document schemaDoc) {
    super(parentShell);
    this.schemaDoc = schemaDoc;
    setShellText("Choose Field(s)");
  }

  @Override
  protected Control createDialogArea(final Composite parent) {

    final Composite container = (Composite) super.createDialogArea(parent);
    // Width hint is 450. Height hint is two thirds of the shell height converted to logical units,
    // using integer multiply then divide: a height of 700 gives 1400/3 = 466.
    container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
        .grab(true, true).hint(450, SwtUtils.physical2LogicalY(getShell().getSize().y) * 2/3).create());

    // --- Row 1: --- Field Name ---------- ---
    lblFieldName = new Label(container, SWT.NONE);
    lblFieldName.setText("Enter field name:");

    txtFieldName = new Text(container, SWT.BORDER);
    txtFieldName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
    txtFieldName.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        // Enter in the text box confirms at once, the same as pressing Add.
        if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
          okPressed();
        }
      }
    });

    // --- Row 2: --- Choose Fields (Tree Widget) ---------- ---
    lblChooseFields = new Label(container, SWT.NONE);
    lblChooseFields.setText("Or choose field(s):");

    // Tree widget for a user to choose a field
    final Composite treeContainer = new Composite(container, SWT.NONE);
    treeContainer.setLayoutData(
    		DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

    // SWT.MULTI allows several fields to be selected together; okPressed collects all of them.
    treeIndexFields = new Tree(treeContainer,
        SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    treeIndexFields.setLinesVisible(true);

    final TreeColumn keyColumn = new TreeColumn(treeIndexFields, SWT.NONE);
    keyColumn.setText("Fields");

    // TreeColumnLayout must be set on a composite whose only child is the tree, which is why the
    // tree sits in its own treeContainer. With a single column, the weight of 20 gives it the full
    // width.
    final TreeColumnLayout layout = new TreeColumnLayout();
    layout.setColumnData(keyColumn, new ColumnWeightData(20));
    treeContainer.setLayout(layout);

    // configure field tree
    final TreeViewer treeViewerIndexFields = new TreeViewer(treeIndexFields);

    final TreeViewerColumn tvKeyColumn = new TreeViewerColumn(treeViewerIndexFields, keyColumn);

    final DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
    contentProvider.setSortKeys(true);

    treeViewerIndexFields.setContentProvider(contentProvider);
    tvKeyColumn.setLabelProvider(new TypeIconTreeLabelProvider() {
      @Override
      public String getText(final Object element) {
        if (element == null) {
          return "";
        } else if (element instanceof Field) {
          // Only Field elements get a label, their name passed through the display escaper; any
          // other element shows an empty string.
          return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
        }
        return "";
      }
    });
    treeViewerIndexFields.setInput(schemaDoc.getFieldsSorted());

    // catch tree views double-click and return
    treeIndexFields.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(final MouseEvent e) {
        // Any double-click on the tree confirms with the current selection, so double-clicking a
        // field picks it.
        okPressed();
      }
    });

    // catch enter-key in tree
    treeIndexFields.addKeyListener(new KeyAdapter() {
    	@Override
    	public void keyPressed(final KeyEvent e) {
    		if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
    			okPressed();
    		}
    	}
    });

    // Focus starts in the text box so a name can be typed right away.
    txtFieldName.setFocus();

    return container;
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Add is the default button and runs okPressed.
    createButton(parent, IDialogConstants.OK_ID, "Add", true);
    createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
  }

  @Override
  protected void okPressed() {

    // text entry if a field name was provided
    if (!txtFieldName.getText().isEmpty()) {
      // A typed name becomes a new Field of type STRING. It is not checked against the schema, and
      // a whitespace-only name counts as not empty, so it is added as well.
      selectedFields.add(new Field(txtFieldName.getText(), FieldType.STRING));
    }

    // get selected fields in tree view
    final TreeItem[] selItems = treeIndexFields.getSelection();
    // Each selected item whose data is a Field is added, and items carrying other data are
    // skipped. A typed name that equals a selected field adds both.
    if (selItems != null && selItems.length > 0) {
      for (final TreeItem treeItem : selItems) {
        if (treeItem.getData() instanceof Field) {
          selectedFields.add((Field) treeItem.getData());
        }
      }
    }

    // Closes even when nothing was typed or selected, which leaves the list empty.
    super.okPressed();
  }

  public List<Field> getSelectedFields() {
    return selectedFields;
  }
}
