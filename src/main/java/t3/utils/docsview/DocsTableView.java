/*
 * Shows a set of documents in an SWT table and lets the user drill down into embedded objects and
 * arrays through a stack of view levels. Each level is a Field in viewLevels whose value is a
 * ViewLevelData holding the level's breadcrumb label, its table input (a DocsContainer, an
 * ArrayField or a SingleObjectContainer), its path offset, its sort state and its saved column
 * widths. stepInto pushes levels and stepOut pops them, and both end in showDocuments.
 * showDocuments runs determineCols to fill colNames and columnType, then createView to dispose and
 * rebuild the breadcrumbs, table, viewer, columns, editors, menu and fonts, and then sets the
 * viewer input. The selection helpers turn the focused cell back into a Field using colNames,
 * numLeadingDocIdCol and the path offset. Keyboard shortcuts and menu states pass user actions on
 * to the DocsView.ActionHandler controller.
 */
package t3.utils.docsview;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.DBValueConverter;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.TableFieldValueEditor;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.document.SingleObjectContainer;
import t3.utils.document.SyncType;
import t3.utils.gui.Breadcrumbs;
import t3.utils.json.JSONEscapers;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * A table view for displaying and editing documents.
 */
public class DocsTableView extends Composite {
  /**
   * Cell and id-column display strings are cut off at this many characters by StringHelpers.cutOff
   * before they are shown.
   */
  private static final int MAX_STRING_LENGTH = 256;

  protected final DocsView.ActionHandler controller;
  protected final DBValueConverter valueConverter;
  protected final CellEditorProvider cellEditorProvider;
  protected final boolean allowMultiSelection;
  protected final DocsTableViewComparator colComparator;
  /**
   * When true, determineCols collects column names in a TreeSet so they sort alphabetically;
   * otherwise a LinkedHashSet keeps the order in which keys are first met across the rows.
   */
  protected boolean isColsAlphabeticallyOrdered = false;
  /**
   * Hides the "{Document id}" column at deeper levels and, at the root level, keeps the id field
   * from being moved back in as the first column.
   */
  protected boolean isSuppressIdCol = false;
  protected boolean isShowBreadCrumbs = true;
  protected boolean isShowTypeIcons = AppProperties.INSTANCE.isShowTypeIconsTableView();
  /**
   * Set from the value converter in the constructor; at the root level determineCols moves the
   * column with this name to the front.
   */
  protected String idFieldName = "";
  
  /**
   * Root container given to showDocuments(DocsContainer); docsContainerChanged looks documents up
   * in it by id, and showArrayDocument replaces it with an empty unnamed container.
   */
  protected DocsContainer docs = null;
  /**
   * Maps each column name to the most counted editable FieldType among its values, falling back to
   * STRING; rebuilt by each determineCols call and read by addColumn and getColumnType.
   */
  protected HashMap<String, FieldType> columnType;
  protected Breadcrumbs breadcrumbs = null;
  protected Table table = null;
  /**
   * Recreated together with the table on every createView, so any reference kept from before a
   * rebuild belongs to a disposed table.
   */
  protected T3TableViewer tableViewer = null;
  /**
   * Holds only the field columns, in colNames order, so setColEditors can pair entry i with
   * colNames entry i; the leading id and index columns are never added here.
   */
  protected ArrayList<TableViewerColumn> columns = new ArrayList<>();
  /**
   * The popup menu is recreated with each table; menuListener and registeredFocusListener are kept
   * so createView can attach them to every new menu and table.
   */
  protected Menu popupMenu = null;
  protected MenuListener menuListener = null;
  /**
   * Fonts derived from the table font in createView; they are disposed and recreated on each
   * rebuild and disposed again when the composite goes away.
   */
  protected Font fontFalsePos = null;
  protected Font fontEmphasize = null;
  protected Font fontLoading = null;
  protected FocusListener registeredFocusListener = null;

  /**
   * Per-level state, stored as the value of the matching Field on the viewLevels stack and read
   * back through a cast in getViewLevelData.
   */
  private static class ViewLevelData {
    /**
     * Width keys in colWidths for the leading document-id column and the index column; the other
     * keys are the column header texts.
     */
    public static final String ID_COL = "$-id-$";
    public static final String INDEX_COL = "$-index-$";
    String label = "";
    /**
     * Input handed to the table viewer for this level; the rest of the class only handles a
     * DocsContainer, an ArrayField or a SingleObjectContainer here.
     */
    Object tvSrc;
    /**
     * Element index in path
     */
    int offset = 0;
    /**
     * Sort state that this level's header clicks change; stepping into an embedded object clones
     * the parent's so each level can sort independently.
     */
    DocsTableViewComparator.SortInfo sortInfo = new DocsTableViewComparator.SortInfo();
    /**
     * Column widths keyed by header text or by ID_COL or INDEX_COL, saved by storeColWidths and
     * reapplied by createView.
     */
    HashMap<String, Integer> colWidths = new HashMap<>();

    ViewLevelData() {
    }

    private ViewLevelData(String label, Object tvSrc, int offset) {
      this.label = label;
      this.tvSrc = tvSrc;
      this.offset = offset;
    }
  }

  /*
   * Current list of document fields to display in columns,
   * in the order of displaying.
   */
  protected int numLeadingDocIdCol = 0;
  protected ArrayList<String> colNames;
  /**
   * For each column name, how many row values of each FieldType were found; determineCols uses the
   * counts to choose each column's type.
   */
  protected HashMap<String, HashMap<FieldType, Integer>> foundTypes;
  //column name
  protected String addNewColName = null;

  /**
   * View stack, index 0 is root path.
   */
  protected ArrayList<Field> viewLevels = new ArrayList<>();

  /**
   * The table is not built here; nothing is shown until showDocuments(DocsContainer) creates the
   * root level.
   */
  public DocsTableView(Composite parent, DocsView.ActionHandler controller, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, boolean allowMultiSelection, DocsTableViewComparator colComparator) {
    super(parent, SWT.NULL);
    this.controller = controller;
    this.valueConverter = valueConverter;
    this.cellEditorProvider = cellEditorProvider;
    this.allowMultiSelection = allowMultiSelection;
    this.idFieldName = valueConverter.idFieldName();
    this.colComparator = colComparator;
  }

  /**
   * Returns null for an index outside the stack, which stepOut relies on when it asks for the
   * parent of the root level at index -1.
   */
  protected ViewLevelData getViewLevelData(int index) {
    if (index < viewLevels.size() && index >= 0) {
      Field viewLevel = viewLevels.get(index);
      return (ViewLevelData)viewLevel.getValue();
    }
    return null;
  }

  protected ViewLevelData getViewLevelData(Field field) {
    return (ViewLevelData)field.getValue();
  }

  /**
   * Reads the offset of the top level, so at least one view level must exist.
   */
  public int getCurrentFieldPathOffset() {
    return getViewLevelData(viewLevels.size() - 1).offset;
  }
  
  public List<Field> getViewLevels() {
    return viewLevels;
  }
  
  /**
   * Example: at the root (offset 1), stepping into object "a" pushes a level with offset 1, so the
   * path is [a]; stepping into "b" inside it gives [a, b]; stepping into array "arr" then sets
   * offset 4 with four levels, so the path is empty again.
   */
  public List<Field> getCurrentFieldPath() {
    List<Field> fieldPath = new ArrayList<>();
    int offset = getCurrentFieldPathOffset();
    for (int i = offset; i < viewLevels.size(); i++) {
      fieldPath.add(viewLevels.get(i));
    }
    return fieldPath;
  }

  /**
   * Non-null only when the top level's rows are the elements of an array.
   */
  public ArrayField getCurrentArray() {
    Object src = getViewLevelData(viewLevels.size() - 1).tvSrc;

    if (src instanceof ArrayField) {
      return (ArrayField)src;
    }

    return null;
  }

  /**
   * True when the level that introduced the current source is an array or a "$" element-objects
   * level, which is when createView adds the "[Index]" column; the root level's offset of 1 points
   * at the collection level, so it gives false.
   */
  protected boolean isArrayView() {
    int offset = getCurrentFieldPathOffset();
    if (offset == 0) {
      return false;
    }
    FieldType pathSegmentType = viewLevels.get(offset - 1).getType();
    return pathSegmentType == FieldType.ARRAY || pathSegmentType == FieldType.UNSPECIFIED_ARRAY_ELEMENT;
  }

  /**
   * True right after stepping into an array, when each row is one element value and the table has
   * a single column named "".
   */
  public boolean isShowingElementValues() {
    return viewLevels.get(viewLevels.size() - 1).getType() == FieldType.ARRAY;
  }

  public boolean isShowingDocuments() {
    Field currViewLevel = viewLevels.get(viewLevels.size() - 1);
    ViewLevelData data = (ViewLevelData)currViewLevel.getValue();
    return data.tvSrc instanceof DocsContainer;
  }

  protected boolean isShowingElementObjects() {
    Field currViewLevel = viewLevels.get(viewLevels.size() - 1);
    ViewLevelData data = (ViewLevelData)currViewLevel.getValue();
    return data.tvSrc instanceof ArrayField;
  }

  /**
   * Looks for the row whose Document has the same id value as doc; returns 0 both when no row
   * matches and when the rows are not documents.
   */
  protected int getRowIndex(Document doc) {
    if (getViewLevelData(viewLevels.size() - 1).tvSrc instanceof DocsContainer) {
      int sz = table.getItemCount();

      for (int i = 0; i<sz; i++) {
        Object data = table.getItem(i).getData();
        if (data instanceof Document) {
          Document tableDoc = (Document)data;
          if (tableDoc.getIdValue() != null && tableDoc.getIdValue().equals(doc.getIdValue())) {
            return i;
          }
        }
      }
    }

    return 0;
  }

  /**
   * Saves the current table's widths into the top level, so it must run before a level is pushed
   * or before the table is rebuilt.
   */
  protected void storeColWidths() {
    Field viewLevel = viewLevels.get(viewLevels.size() - 1);
    ViewLevelData  viewLevelData = getViewLevelData(viewLevel);
    viewLevelData.colWidths.clear();

    int sz = table.getColumnCount();
    // Column 0 is stored under ID_COL whenever at least one leading column exists, and column 1
    // under INDEX_COL when there are two.
    boolean isImportDocIdColShowing = numLeadingDocIdCol > 0 && sz > 0;
    if (isImportDocIdColShowing) {
      viewLevelData.colWidths.put(ViewLevelData.ID_COL, table.getColumn(0).getWidth());
    }

    boolean isIdColShowing = numLeadingDocIdCol > 1 && sz > 1;
    if (isIdColShowing) {
      viewLevelData.colWidths.put(ViewLevelData.INDEX_COL, table.getColumn(1).getWidth());
    }

    /*
     * Ignore the leading columns that came before the ones that display document fields.
     */
    for (int i = numLeadingDocIdCol; i<sz; i++) {
      TableColumn col = table.getColumn(i);
      viewLevelData.colWidths.put(col.getText(), col.getWidth());
    }
  }

  /**
   * True when the focused cell of the first selected row holds an object or an array, the two
   * kinds stepInto can open.
   */
  public boolean canStepInto() {
    Field selectedField = getSelectedField();

    if (selectedField == null) {
      return false;
    }

    if (selectedField instanceof ObjectField) {
      return true;
    }

    if (selectedField instanceof ArrayField) {
      return true;
    }


    return false;
  }

  /**
   * Only objects can be opened on their own, as a single-row view, and only when the rows are
   * element values, documents or element objects.
   */
  public boolean canStepIntoIndividually() {
    Field selectedField = getSelectedField();

    if (selectedField == null) {
      return false;
    }

    if (selectedField instanceof ObjectField) {
      if (isShowingElementValues()) {
        return true;
      }
      if (isShowingDocuments()) {
        return true;
      }
      if (isShowingElementObjects()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Pushes a new view level chosen by the selected cell's type and the current source, points the
   * comparator at the right sort state, rebuilds the table and puts the focus back; individually
   * is true when Shift was held, and it wraps the single selected object in its own one-row view.
   */
  public void stepInto(boolean individually) {
    Field selectedField = getSelectedField();
    Field selectedObject = getSelectedObject();
    
    if (selectedField == null || selectedObject == null) {
      return;
    }

    Field parentViewLevel = viewLevels.get(viewLevels.size() - 1);
    ViewLevelData parentViewLevelData = getViewLevelData(parentViewLevel);
    ViewLevelData newViewLevelData = new ViewLevelData();

    int row = -1, col = -1;
    int topRowDelta = 0;

    /*
     * Store widths of cols for the parent before stepping into new viewlevel
     */
    storeColWidths();

    if (selectedField == null) {
    } else if (selectedField instanceof ObjectField) {
      DocsTableViewComparator.SortInfo defaultSortInfo = new DocsTableViewComparator.SortInfo();

      // Opening an object from an element-values view without Shift keeps the same array source
      // but adds a "$" level, so the array's element objects become rows with their keys as
      // columns.
      if (isShowingElementValues() && !individually) {
        /*
         * Treat an embedded document (object) found in array element within a document just like an embedded document.
         */
        newViewLevelData.label = "element objects (\"$\")";
        newViewLevelData.tvSrc = parentViewLevelData.tvSrc;
        newViewLevelData.offset = viewLevels.size() + 1;
        newViewLevelData.sortInfo = parentViewLevelData.sortInfo.clone();

        Field newViewLevel = new Field(parentViewLevel, "$", FieldType.UNSPECIFIED_ARRAY_ELEMENT, newViewLevelData);

        viewLevels.add(newViewLevel);

        defaultSortInfo = parentViewLevelData.sortInfo;
        row = table.getSelectionIndex();
        col = 1;
        // Keeps the selected row at the same distance from the top after the rebuild; for example,
        // selection row 12 with top row 8 gives a delta of 4, and the top index is then set to the
        // new selection index minus 4, never below 0.
        topRowDelta = row - table.getTopIndex();
      } else if (isShowingElementValues() && individually) {
        // The three "individually" cases wrap the selected ObjectField in a SingleObjectContainer,
        // so the new table has exactly one row; they differ only in the breadcrumb label and start
        // with a fresh SortInfo.
        SingleObjectContainer singleObjectContainer = new SingleObjectContainer((ObjectField)selectedField);

        newViewLevelData.label = "element " + selectedField.getName();
        newViewLevelData.tvSrc = singleObjectContainer;
        newViewLevelData.offset = viewLevels.size() + 1;

        Field newViewLevel = new Field(parentViewLevel, selectedField.getName(), FieldType.OBJECT, newViewLevelData);

        viewLevels.add(newViewLevel);

        row = 0;
        col = 0;
      } else if (isShowingDocuments() && individually) {
        SingleObjectContainer singleObjectContainer = new SingleObjectContainer((ObjectField)selectedField);

        newViewLevelData.label = "{selected doc} " + selectedField.getName();
        newViewLevelData.tvSrc = singleObjectContainer;
        newViewLevelData.offset = viewLevels.size() + 1;

        Field newViewLevel = new Field(parentViewLevel, selectedField.getName(), FieldType.OBJECT, newViewLevelData);

        viewLevels.add(newViewLevel);

        row = 0;
        col = 0;
      } else if (isShowingElementObjects() && individually) {
        SingleObjectContainer singleObjectContainer = new SingleObjectContainer((ObjectField)selectedField);

        newViewLevelData.label = "{element " + selectedObject.getName() + "} " + selectedField.getName();
        newViewLevelData.tvSrc = singleObjectContainer;
        newViewLevelData.offset = viewLevels.size() + 1;

        Field newViewLevel = new Field(parentViewLevel, selectedField.getName(), FieldType.OBJECT, newViewLevelData);

        viewLevels.add(newViewLevel);

        row = 0;
        col = 0;
      } else {
        newViewLevelData.label = selectedField.getName();
        newViewLevelData.tvSrc = parentViewLevelData.tvSrc;
        newViewLevelData.offset = parentViewLevelData.offset;
        newViewLevelData.sortInfo = parentViewLevelData.sortInfo.clone();

        Field newViewLevel = new Field(parentViewLevel, selectedField.getName(), FieldType.OBJECT, newViewLevelData);

        viewLevels.add(newViewLevel);

        defaultSortInfo = parentViewLevelData.sortInfo;
        if (isShowingElementObjects()) {
          /*
           * Parent doc.
           */
          col = 1;
        } else {
          /*
           * Embedded objects.
           */
          col = 0;
        }
        row = table.getSelectionIndex();
        topRowDelta = row - table.getTopIndex();
      }

      /*
       * When new documents are pulled, display them with the same column widths as the previous documents
       */
      newViewLevelData.colWidths.put(ViewLevelData.ID_COL,  table.getColumn(0).getWidth());

      // The new level's sort info becomes the current sort, and the parent's becomes the default
      // the comparator falls back on, which is a fresh SortInfo in the "individually" cases.
      if (colComparator != null) {
        // Keep the sort for the parent doc.
        colComparator.setCurrSortInfo(newViewLevelData.sortInfo);
        colComparator.setDefaultSortInfo(defaultSortInfo);
      }

      showDocuments();

      tableViewer.selectCell(row, col);
      table.setTopIndex(Math.max(0, table.getSelectionIndex() - topRowDelta));
    } else if (selectedField instanceof ArrayField) {
      newViewLevelData.label = selectedField.getName() + " (array)";
      if (isShowingElementValues()) {
        newViewLevelData.label = "element " + newViewLevelData.label;
      } else if (isShowingElementObjects()) {
        newViewLevelData.label = "{element " + selectedObject.getName() + "} " + newViewLevelData.label;
      } else if (isShowingDocuments()) {
        newViewLevelData.label = "{selected doc} " + newViewLevelData.label;
      }

      newViewLevelData.tvSrc = selectedField;
      newViewLevelData.offset = viewLevels.size() + 1;

      /*
       * When new documents are pulled, display them with the same column widths as the previous documents
       */
      newViewLevelData.colWidths.put(ViewLevelData.ID_COL,  table.getColumn(0).getWidth());
      newViewLevelData.sortInfo = parentViewLevelData.sortInfo.clone();

      Field newViewLevel = new Field(parentViewLevel, selectedField.getName(), FieldType.ARRAY, newViewLevelData);

      viewLevels.add(newViewLevel);

      // The comparator's sort is cleared, so elements appear in the order the content provider
      // gives until a header is clicked.
      if (colComparator != null) {
        colComparator.setCurrSortInfo(null);
        colComparator.setDefaultSortInfo(null);
      }

      showDocuments();

      tableViewer.selectCell(0, 0);
    }
  }

  /**
   * Shows the array of an arrayDocument as a new view level.
   * @param arrayDocument an arrayDocument
   */
  public void showArrayDocument(ArrayDocument arrayDocument) {
    // The new level is added on top of the current stack but is not linked to a parent Field, and
    // its offset equals the new stack size, so the field path starts out empty.
    ViewLevelData newViewLevelData = new ViewLevelData();

    newViewLevelData.label = "Array";
    if (!Strings.isNullOrEmpty(arrayDocument.getArray().getName())) {
      newViewLevelData.label += "(" + arrayDocument.getArray().getName() + ")";
    }
    newViewLevelData.tvSrc = arrayDocument.getArray();
    newViewLevelData.offset = viewLevels.size() + 1;
    viewLevels.add(new Field(arrayDocument.getArray().getName(), FieldType.ARRAY,
        newViewLevelData));
    // The root container is replaced with an empty one and the id column stays suppressed for
    // later rebuilds until setSuppressIdCol changes it.
    docs = new DocsContainer("");
    isSuppressIdCol = true;
    if (colComparator != null) {
      colComparator.setCurrSortInfo(null);
      colComparator.setDefaultSortInfo(null);
    }

    showDocuments();

    tableViewer.selectCell(0, 0);
  }

  /**
   * Steps out to the given view level, removing all levels above it.
   * @param toLevel index of the view level that becomes the current one
   * @param forceUpdate rebuild the view even if no level was removed
   */
  protected void stepOut(int toLevel, boolean forceUpdate) {
    // Row, focused column, scroll delta and the selected row's document are captured before any
    // level is removed, because the table is rebuilt afterwards.
    boolean update = false;
    int row = table.getSelectionIndex();
    int col = getCurrentColumnIndex();
    int removeIndex = toLevel + 1;
    int topRowDelta = row - table.getTopIndex();
    getViewLevelData(viewLevels.size() - 1);
    String prevKeyName = "";
    Document prevDoc = null;
    Field currSel = getSelectedObject();

    if (currSel != null) {
      prevDoc = currSel.getDocRoot();
    }

    // While popping, the loop remembers the name of the lowest popped level and its document root,
    // so the rebuilt table can return to the cell the user came from.
    while (viewLevels.size() > removeIndex) {
      ViewLevelData data = getViewLevelData(viewLevels.size() - 1);
      prevKeyName = viewLevels.get(viewLevels.size() - 1).getName();
      if (data.tvSrc instanceof ArrayField) {
        prevDoc = ((ArrayField)data.tvSrc).getDocRoot();
      } else if (data.tvSrc instanceof SingleObjectContainer) {
        prevDoc = ((SingleObjectContainer)data.tvSrc).getObject().getDocRoot();
      }
      update = true;
      viewLevels.remove(viewLevels.size() - 1);
    }

    // forceUpdate lets documentRefreshed rebuild the table even when no level was popped.
    if (update || forceUpdate) {
      if (colComparator != null) {
        /*
         * Use the sort info from the current topmost doc.
         */
        colComparator.setCurrSortInfo(getViewLevelData(viewLevels.size() - 1).sortInfo);
        ViewLevelData parentViewLevelData = getViewLevelData(viewLevels.size() - 2);
        if (parentViewLevelData != null) {
          colComparator.setDefaultSortInfo(parentViewLevelData.sortInfo);
        } else {
          colComparator.setDefaultSortInfo(null);
        }
      }

      showDocuments();

      // Example: after stepping into "address" on the document with id X, stepping back selects
      // the "address" column in X's row; if the popped name is not a column, getColumnIndex gives
      // -1.
      if (isShowingDocuments()) {
        if (!prevKeyName.isEmpty()) {
          col = getColumnIndex(prevKeyName);
        }

        if (prevDoc != null) {
          row = getRowIndex(prevDoc);
        }

        tableViewer.selectCell(row, col);
      } else if (isShowingElementValues()) {
        //TODO: save the selection prior to stepping out
        tableViewer.selectCell(row, 2);
      } else {
        tableViewer.selectCell(0, 0);
      }
      table.setTopIndex(Math.max(0, table.getSelectionIndex() - topRowDelta));
    }
  }

  /**
   * Pops exactly one level; does nothing at the root.
   */
  public void stepOut() {
    if (viewLevels.size() < 2) {
      return;
    }

    stepOut(viewLevels.size() - 2, false);
  }

  public boolean canStepOut() {
    return viewLevels.size() > 1;
  }

  /**
   * Walks the levels from index 1 and swaps each array or object source for the field at the same
   * path in refreshedDoc, stopping at the first level whose path no longer resolves to the same
   * kind; stepOut then drops that level and all above it and always rebuilds.
   */
  public void documentRefreshed(Document refreshedDoc) {
    int index = 1;

    // Widths are saved first because the forced rebuild in stepOut recreates the table.
    storeColWidths();

    for (; index < viewLevels.size(); index++) {
      ViewLevelData vld = getViewLevelData(index);

      if (vld.tvSrc instanceof DocsContainer) {
        continue;
      }

      if (vld.tvSrc instanceof ArrayField) {
        ArrayField array = (ArrayField)vld.tvSrc;
        List<Field> pathToArray = array.getFieldPath();
        Field refreshedArray = refreshedDoc.getFieldWithPath(pathToArray, 0);

        if (refreshedArray == null || !(refreshedArray instanceof ArrayField)) {
          break;
        }

        vld.tvSrc = refreshedArray;
      } else if (vld.tvSrc instanceof SingleObjectContainer) {
        SingleObjectContainer src = (SingleObjectContainer)vld.tvSrc;
        ObjectField objectField = src.getObject();
        List<Field> pathToObject = objectField.getFieldPath();
        Field refreshedObjectField = refreshedDoc.getFieldWithPath(pathToObject, 0);

        if (refreshedObjectField == null || !(refreshedObjectField instanceof ObjectField)) {
          break;
        }

        src.setObject((ObjectField)refreshedObjectField);
      }
    }

    // If every level resolved, index equals the stack size and stepOut removes nothing, but
    // forceUpdate still rebuilds with the refreshed sources.
    stepOut(index - 1, true);
  }

  /**
   * Rebuilds at once when a view exists; the other setters below only take effect on the next
   * rebuild.
   */
  public void setColsAlphabeticallyOrdered(boolean isColsAlphabeticallyOrdered) {
    this.isColsAlphabeticallyOrdered = isColsAlphabeticallyOrdered;

    if (viewLevels.size() > 0) {
      showDocuments();
    }
  }

  public void setSuppressIdCol(boolean isSuppressIdField) {
    this.isSuppressIdCol = isSuppressIdField;
  }

  public void setIdFieldName(String idFieldName) {
    this.idFieldName = idFieldName;
  }

  public void setShowBreadCrumbs(boolean isShowBreadCrumbs) {
    this.isShowBreadCrumbs = isShowBreadCrumbs;
  }

  public void setShowTypeIcons(boolean isShowTypeIcons) {
    this.isShowTypeIcons = isShowTypeIcons;
  }

  /**
   * For each row, follows the current field path from pathOffset down to the object shown, adds
   * its keys to setColNames and counts each key's value types in foundTypes; rows where the path
   * ends at nothing or at a non-object add no columns.
   */
  private void determineColsInObjects(List<?> objects, Set<String> setColNames) {
    int pathOffset = getCurrentFieldPathOffset();

    for (Object object : objects) {
      /*
       All previous fields on the fieldPath should match the current viewLevels,
       the last field on the fieldPath should always be an object,
       and all non-document elements of array view levels should also match the
       fields in fieldPath
      */
      Field element = (Field)object;
      // Example: with viewLevels [root, a] and offset 1, a row document gives its field "a", and
      // that object's keys become the columns.
      Field pathField = element.getFieldWithPath(viewLevels, pathOffset);

      if (pathField == null || !(pathField instanceof ObjectField)) {
        continue;
      }
      ObjectField embeddedDoc = (ObjectField)pathField;

      for (Field field : embeddedDoc.getFields()) {
        setColNames.add(field.getName());
        HashMap<FieldType, Integer> typeCounter = foundTypes.get(field.getName());

        if (typeCounter == null) {
          typeCounter = new HashMap<>();
          foundTypes.put(field.getName(), typeCounter);
        }

        Integer count = typeCounter.get(field.getType());
        Integer newCount;
        if (count == null) {
          newCount = 1;
        } else {
          newCount = count + 1;
        }
        typeCounter.put(field.getType(), newCount);
      }
    }

    /*
     * Add newly added column.
     */
    if (addNewColName != null) {
        setColNames.add(addNewColName);
        HashMap<FieldType, Integer> typeCounter = new HashMap<>();
        typeCounter.put(FieldType.STRING, 1);
        foundTypes.put(addNewColName, typeCounter);
    }
  }

  /*
   * Determines the column names and the most used type of each column for the current view level.
   */
  protected void determineCols() {
    Set<String> setColNames;

    if (isColsAlphabeticallyOrdered) {
      setColNames = new TreeSet<>();
    } else {
      setColNames = new LinkedHashSet<>();
    }

    foundTypes = new HashMap<>();

    Object src = getViewLevelData(viewLevels.size() - 1).tvSrc;
    if (src instanceof DocsContainer) {
      DocsContainer docsContainer = (DocsContainer)src;
      determineColsInObjects(docsContainer.getDocuments(), setColNames);
    } else if (src instanceof ArrayField) {
      ArrayField array = (ArrayField)src;

      // Element values get one column named "" whose type counts come from the array elements
      // themselves.
      if (isShowingElementValues()) {
        //Special case for displaying array element values
        setColNames.add("");
        HashMap<FieldType, Integer> typeCounter = new HashMap<>();
        foundTypes.put("", typeCounter);

        for (Field element : array.getElements()) {
          Integer count = typeCounter.get(element.getType());
          Integer newCount;

          if (count == null) {
            newCount = 1;
          } else {
            newCount = count + 1;
          }
          typeCounter.put(element.getType(), newCount);
        }

      } else {
        determineColsInObjects(array.getElements(), setColNames);
      }
    } else if (src instanceof SingleObjectContainer) {
      determineColsInObjects(((SingleObjectContainer)src).getObjectAsList(), setColNames);
    }

    // At the root level the id column is taken out of its place and, unless suppressed, put back
    // in front; at deeper levels the "{Document id}" column shows the id instead.
    if (viewLevels.size() == 1) {
      boolean idPresent = setColNames.remove(idFieldName);
      this.colNames = new ArrayList<>(setColNames);
      if (!isSuppressIdCol && idPresent) {
        colNames.add(0, idFieldName);
      }
    } else {
      this.colNames = new ArrayList<>(setColNames);
    }

    /*Determine most used type for each column*/
    this.columnType = new HashMap<>();
    for (String fieldName : colNames) {
      HashMap<FieldType, Integer> typeCounter = foundTypes.get(fieldName);

      if (typeCounter == null) {
        columnType.put(fieldName, FieldType.STRING);
        continue;
      }

      // Only types the converter reports as editable can win; ties go to whichever type the
      // HashMap iterates first, because only a strictly larger count replaces the leader. Example:
      // counts {STRING: 2, X: 3} with X not editable give STRING.
      FieldType mostUsedType = null;
      int mostUsedCount = 0;

      for (FieldType type : typeCounter.keySet()) {
        if (!valueConverter.isEditable("", type)) {
          continue;
        }
        Integer count = typeCounter.get(type);
        if (count > mostUsedCount) {
          mostUsedType = type;
          mostUsedCount = count;
        }
      }

      if (mostUsedType != null) {
        columnType.put(fieldName, mostUsedType);
      } else {
        columnType.put(fieldName, FieldType.STRING);
      }
    }
  }

  /**
   * Rejects a name that is already a column with an information dialog; otherwise rebuilds with
   * addNewColName set just for that rebuild, so the column stays only until the next rebuild
   * unless it receives a value.
   */
  public void addColumn(String colName) {
    if (columnType.containsKey(colName)) {
      MessageDialog.openInformation(getShell(), "Add Table Column", "Key already exists");
      return;
    }

    Field selectedObject = getSelectedObject();

    addNewColName = colName;
    int row = table.getSelectionIndex();
    showDocuments();
    addNewColName = null;

    // The row index is read before the rebuild and the focus moves to the new column in the same
    // row.
    if (selectedObject != null) {
      int colIndex = getColumnIndex(colName);

      tableViewer.selectCell(row, colIndex);
    }
  }

  /**
   * Creates the breadcrumbs and the table for the current view level.
   */
  protected void createView() {
    // Every call throws away the old breadcrumbs and table and builds new ones from viewLevels,
    // colNames and the top level's stored widths.
    if (breadcrumbs != null) {
      breadcrumbs.dispose();
      breadcrumbs = null;
    }

    if (table != null) {
      table.dispose();
      tableViewer = null;
    }

    setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

    if (this.isShowBreadCrumbs) {
      // Clicking breadcrumb index i steps out so that level i becomes the top level.
      breadcrumbs = new Breadcrumbs(this, new Breadcrumbs.SelectionHandler() {
        @Override
        public void selected(int index, String text) {
          stepOut(index, false);
        }
      });

      breadcrumbs.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

      for (Field viewLevel : viewLevels) {
        breadcrumbs.push(getViewLevelData(viewLevel).label, TypeIconTableLabelProvider.getImage(viewLevel.getType()));
      }
    }

    int tableStyle = SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;

    if (allowMultiSelection) {
      tableStyle |= SWT.MULTI;
    } else {
      tableStyle |= SWT.SINGLE;
    }
    table = new Table(this, tableStyle);
    table.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    tableViewer = new T3TableViewer(table);

    /*
     * Don't draw the hover highlight when items are erased.
     */
    table.addListener(SWT.EraseItem, new Listener() {

      @Override
      public void handleEvent(Event event) {
        // Turn off the hot bit.
        event.detail &= ~SWT.HOT;
      }
    });
    
    if (registeredFocusListener != null) {
      table.addFocusListener(registeredFocusListener);
    }

    columns.clear();

    ViewLevelData viewLevelData = getViewLevelData(viewLevels.size() - 1);

    // Below the root a "{Document id}" column is always prepended unless suppressed, because rows
    // there may be embedded values whose document id is not among the columns.
    if (this.viewLevels.size() > 1 && !this.isSuppressIdCol) {
      /*
       * Always add ID as an extra column when displaying documents
       */
      numLeadingDocIdCol = 1;
      TableViewerColumn vCol = new TableViewerColumn(tableViewer, SWT.NONE);

      TableColumn col = vCol.getColumn();
      col.setText("{Document id}");

      if (viewLevelData.colWidths.containsKey(ViewLevelData.ID_COL)) {
        col.setWidth(viewLevelData.colWidths.get(ViewLevelData.ID_COL));
      } else {
        col.setWidth(SwtUtils.logical2PhysicalX(125));
      }

      vCol.setLabelProvider(new TypeIconTableLabelProvider() {

        // A row can be a Document or any Field; for a Field the id comes from its document root.
        private Field getId(Object element) {
          if (element == null) {
            return null;
          }

          if (element instanceof Document) {
            Document doc = (Document)element;

            return doc.getIdField();
          } else if (element instanceof Field) {
            return ((Field)element).getDocRoot().getIdField();
          }

          return null;
        }

        @Override
        public String getText(Object element) {
          Field id = getId(element);

          if (id == null) {
            return "";
          }

          return StringHelpers.cutOff(valueConverter.convertToDisplayString(id), MAX_STRING_LENGTH);
        }

        @Override
        public Image getImage(Object element) {
          if (!isShowTypeIcons) {
            return null;
          }

          Field id = getId(element);

          if (id == null) {
            return null;
          }

          return getImage(id.getType());
        }

        @Override
        public Font getFont(Object element) {
          // On macOS the default font is kept, elsewhere the emphasis (bold) font is used.
          if (OperatingSystem.isMac()) {
             return super.getFont(element);
         } else {
              return fontEmphasize;
         }
        }

        @Override
        public String getToolTipText(Object element) {
          if (element == null || !(element instanceof Field)) {
            return super.getToolTipText(element);
          }
          Field field = (Field)element;
          if (field == null) {
            return super.getToolTipText(element);
          }
          if (field.getType() == FieldType.OBJECT_ID) {
            return valueConverter.getObjectIdInfo(field.getValue());
          }
          return super.getToolTipText(element);
        }
      });

      // The id column can be sorted only when the rows are documents.
      if (isShowingDocuments()) {
        col.addSelectionListener(new SelectionAdapter() {

          @Override
          public void widgetSelected(SelectionEvent e) {
            sortColumn(viewLevelData, col, DocsTableViewComparator.ColumnType.ID_FIELD);
          }
        });
      }
    } else {
      numLeadingDocIdCol = 0;
    }

    /*
     * Special case: show an array element.
     */
    boolean isShowingElementValues = this.isShowingElementValues();

    // Array-based views get an "[Index]" column showing each row field's name, and
    // numLeadingDocIdCol grows to cover it.
    if (isArrayView()) {
      numLeadingDocIdCol++;
      TableViewerColumn vCol = new TableViewerColumn(tableViewer, SWT.NONE);

      TableColumn col = vCol.getColumn();
      col.setAlignment(SWT.RIGHT);
      col.setText("[Index]");

      if (viewLevelData.colWidths.containsKey(ViewLevelData.INDEX_COL)) {
        col.setWidth(viewLevelData.colWidths.get(ViewLevelData.INDEX_COL));
      } else {
        col.setWidth(SwtUtils.logical2PhysicalX(45));
      }

      vCol.setLabelProvider(new TypeIconTableLabelProvider() {
        @Override
        public String getText(Object element) {
          if (element == null) {
            return "";
          }

          if (element instanceof Field) {
            return ((Field)element).getName();
          }

          return "";
        }

        @Override
        public Image getImage(Object element) {
          return null;
        }

        @Override
        public Font getFont(Object element) {
          if (OperatingSystem.isMac()) {
            return super.getFont(element);
        } else {
            return fontEmphasize;
        }       
        }

        @Override
        public String getToolTipText(Object element) {
          if (element == null || !(element instanceof Field)) {
            return super.getToolTipText(element);
          }
		  Field field = (Field)element;
          if (field.getType() == FieldType.OBJECT_ID) {
            return valueConverter.getObjectIdInfo(field.getValue());
          }
          return super.getToolTipText(element);
        }
      });

      col.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          sortColumn(viewLevelData, col, DocsTableViewComparator.ColumnType.ARRAY_INDEX);
        }
      });
    }

    // One column per entry of colNames, in order; column 0 of these pairs with columns.get(0)
    // later in setColEditors.
    for (final String colName : colNames) {
      TableViewerColumn vCol = new TableViewerColumn(tableViewer, SWT.NONE);

      TableColumn col = vCol.getColumn();
      col.setText(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(colName));

      // Width comes from the stored value when there is one; a single element-value column fills
      // the client width minus 180 logical pixels but at least 125, e.g. 900 physical at 100%
      // scaling gives 720.
      if (viewLevelData.colWidths.containsKey(colName)) {
        col.setWidth(viewLevelData.colWidths.get(colName));
      } else if (isShowingElementValues) {
        col.setWidth(Math.max(getClientArea().width - SwtUtils.logical2PhysicalX(180), SwtUtils.logical2PhysicalX(125)));
      } else {
        col.setWidth(SwtUtils.logical2PhysicalX(125));
      }

      vCol.setLabelProvider(new TypeIconTableLabelProvider() {
        @Override
        public String getText(Object element) {
          if (element == null) {
            return "";
          }

          if (element instanceof Field) {
            // Cells of rows synced as present only on the other side are left blank.
            if (EnumSet.of(SyncType.SOURCE_ONLY_TARGET_SIDE, SyncType.TARGET_ONLY_SOURCE_SIDE).contains(((Field)element).getSyncType())) {
              return "";
            }

            /*
             * {Shallow} viewing of array-of-values.  Return the element value.
             */
            if (isShowingElementValues) {
              // In element-values mode the row itself is the value, so no lookup by column name is
              // done.
              return StringHelpers.cutOff(valueConverter.convertToDisplayString((Field)element), MAX_STRING_LENGTH);
            } else {
              Field root = (Field)element;
              Field field = getFieldInCol(root, colName);

              if (field != null) {
                /*
                 * TODO: Only convert this on-demand.  i.e. when it's just about displaying the content.
                 * Editor can pick up unconverted value.
                 */
                return StringHelpers.cutOff(valueConverter.convertToDisplayString(field), MAX_STRING_LENGTH);
              }
            }
          }

          return "";
        }

        @Override
        public Image getImage(Object element) {
          if (!isShowTypeIcons) {
            return null;
          }
          if (element == null || !(element instanceof Field)) {
            return null;
          }
          
          Field root = (Field)element;
          Field field = getFieldInCol(root, colName);

          if (field != null) {
            return getImage(field.getType());
          }

          return null;
        }

        @Override
        public Color getBackground(Object element) {

          if (element == null || !(element instanceof Field)) {
            return super.getBackground(element);
          }
          Field root = (Field)element;

          // Highlighted rows turn yellow unless their document has a nonzero falsePositive;
          // otherwise the row's sync colour applies when it has one.
          if (root.isHighlight() && root.getDocRoot().falsePositive == 0) {
            return getDisplay().getSystemColor(SWT.COLOR_YELLOW);
          }

          Color color = null;

          if (root.getSyncType() != null) {
            color = root.getSyncType().getSyncColour();
          }

          if (color == null) {
            return super.getBackground(element);
          } else {
            return color;
          }
        }

        @Override
        public Color getForeground(Object element) {
          if (element == null || !(element instanceof Field)) {
            return super.getForeground(element);
          }
          Field root = (Field)element;

          // Any row of a document with a positive falsePositive count is greyed, and getFont below
          // makes it italic.
          if (root.getDocRoot().falsePositive > 0) {
            return getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
          }

          return super.getForeground(element);
        }

        @Override
        public Font getFont(Object element) {
          if (element == null) {
            return super.getFont(element);
          }

          if (element instanceof Field) {
            Field root = (Field)element;
            if (root.getDocRoot().falsePositive > 0) {
              return fontFalsePos;
            } else {
              // Make document id values bold.
              if (viewLevels.size() == 1 && colName.equals(root.getDocRoot().getIdFieldName())) {
                if (OperatingSystem.isMac()) {
                    return super.getFont(element);
                } else {
                    return fontEmphasize;
                }
              }
            }
          } else if (element instanceof String) {
            return fontLoading;
          }

          return super.getFont(element);
        }

        @Override
        public String getToolTipText(Object element) {
          if (element == null || !(element instanceof Field)) {
            return super.getToolTipText(element);
          }
          Field root = (Field)element;
          Field field = getFieldInCol(root, colName);
          if (field == null) {
            return super.getToolTipText(element);
          }
          if (field.getType() == FieldType.OBJECT_ID) {
            return valueConverter.getObjectIdInfo(field.getValue());
          }
          return super.getToolTipText(element);
        }
      });

      // Element values sort by value, documents and element objects sort by the clicked field, and
      // single-object views get no sort listener.
      if (isShowingElementValues()) {
        col.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            sortColumn(viewLevelData, col, DocsTableViewComparator.ColumnType.ARRAY_ELEMENT_VALUE);
          }
        });
      } else if (colComparator != null && (isShowingDocuments() || isShowingElementObjects())) {
        col.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // Clicking a different column resets the direction to NONE first, so the toggle below
            // starts that column over; clicking the same column again flips its direction.
            if (viewLevelData.sortInfo.columnType != DocsTableViewComparator.ColumnType.FIELD ||
                !viewLevelData.sortInfo.colName.equals(colName)) {
              viewLevelData.sortInfo.direction = SWT.NONE;
            }

            // The current field path is stored so the comparator can find the clicked key inside
            // each row.
            viewLevelData.sortInfo.fieldPath = getCurrentFieldPath();
            viewLevelData.sortInfo.colName = colName;
            viewLevelData.sortInfo.columnType = DocsTableViewComparator.ColumnType.FIELD;
            viewLevelData.sortInfo.direction = DocsTableViewComparator.toggleDirection(viewLevelData.sortInfo.direction);
            colComparator.setCurrSortInfo(viewLevelData.sortInfo);

            table.setSortDirection(viewLevelData.sortInfo.direction);
            table.setSortColumn(col);
            tableViewer.refresh();
          }
        });
      }

      columns.add(vCol);
    }

    // The comparator may be null, and then the rows are left unsorted.
    tableViewer.setContentProvider(new DocumentsTableContentProvider(this.tableViewer));
    tableViewer.setComparator(colComparator);
    ColumnViewerToolTipSupport.enableFor(tableViewer);

    table.setLinesVisible(true);
    table.setHeaderVisible(true);

    setColEditors();

    /*
     * Add listeners after setting cell editors.
     */
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {
        super.mouseDoubleClick(e);

        // Double-click opens the focused cell; with Shift held it opens the object on its own.
        stepInto((e.stateMask & SWT.SHIFT) > 0);
      }
    });

    table.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        processKeyShortcuts(e);
      }
    });

    // Only user selections reach this listener; selectAll and setSelection notify the controller
    // themselves.
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        controller.selectionChanged();
      }
    });

    int operations = DND.DROP_COPY | DND.DROP_MOVE;
    Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};

    tableViewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {

      @Override
      public void dragSetData(DragSourceEvent event) {
        // Dragging yields the id field name when the selected field is a Document, otherwise the
        // selected field's path name; with nothing to send the drag is cancelled.
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
          String fieldName = "";
          Field selField = getSelectedField();

          if (selField instanceof Document) {
            fieldName = ((Document)selField).getIdFieldName();
          } else if (selField != null) {
            fieldName = selField.getPathName();
          }

          if (Strings.isNullOrEmpty(fieldName)) {
            event.doit = false;
          } else {
            event.data = fieldName;
          }
        }
      }
    });

    // A new menu goes with each new table, and the stored menuListener is attached to it again.
    popupMenu = new Menu(table);
    table.setMenu(popupMenu);

    if (menuListener != null) {
      popupMenu.addMenuListener(menuListener);
    }

    // The old fonts are disposed before new ones are made from the new table's font: one bold
    // copy, and two italic copies for false-positive rows and String rows.
    disposeFonts();
    Font initialFont = table.getFont();
    FontData [] fontData = initialFont.getFontData();

    for (FontData aFontData : fontData) {
      aFontData.setStyle(SWT.BOLD);
    }

    fontEmphasize = new Font(getDisplay(), fontData);

    initialFont = table.getFont();
    fontData = initialFont.getFontData();

    for (FontData aFontData : fontData) {
      aFontData.setStyle(SWT.ITALIC);
    }

    fontFalsePos = new Font(getDisplay(), fontData);
    fontLoading = new Font(getDisplay(), fontData);

    layout(true);
     addDisposeListener(new DisposeListener() {
         @Override
         public void widgetDisposed(DisposeEvent e) {
             disposeFonts();
         }
     });
    // The focus cell manager tracks the focused cell that getSelectedColumnName and
    // getCurrentColumnIndex read.
    TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tableViewer, new T3FocusCellOwnerDrawHighlighter(tableViewer));
    tableViewer.setFocusCellManager(focusCellManager);

    int feature = 40;
    ColumnViewerEditorActivationStrategy activationSupport;

    // With an editor provider, double-click starts editing unless it came from the right mouse
    // button; programmatic activation, Enter and traversal start it only when exactly one row is
    // selected. Without a provider, editing never starts.
    if (cellEditorProvider != null) {
      activationSupport = new ColumnViewerEditorActivationStrategy(tableViewer) {
        @Override
        protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
          if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
            EventObject source = event.sourceEvent;

            // Right mouse button clicks don't start editing.
            return !(source instanceof MouseEvent) || ((MouseEvent)source).button != 3;
          } else {
            boolean singleSelect = ((IStructuredSelection)tableViewer.getSelection()).size() == 1;
            return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC ||
              (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR) ||
              event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
          }
        }
      };
    } else {
      activationSupport = new ColumnViewerEditorActivationStrategy(tableViewer) {
        @Override
        protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
         return false;
        }
      };
    }

    TableViewerEditor.create(tableViewer, focusCellManager, activationSupport, feature);
  }

  /**
   * Sorts by one of the leading or element-value columns; switching the column type resets the
   * direction, so two clicks on the same header give the first and then the second toggleDirection
   * result.
   */
  protected void sortColumn(ViewLevelData viewLevelData, TableColumn col, DocsTableViewComparator.ColumnType colType) {
    if (colComparator == null) {
      return;
    }

    if (viewLevelData.sortInfo.columnType != colType) {
      viewLevelData.sortInfo.direction = SWT.NONE;
    }

    viewLevelData.sortInfo.columnType = colType;
    viewLevelData.sortInfo.direction = DocsTableViewComparator.toggleDirection(viewLevelData.sortInfo.direction);
    colComparator.setCurrSortInfo(viewLevelData.sortInfo);

    table.setSortDirection(viewLevelData.sortInfo.direction);
    table.setSortColumn(col);
    tableViewer.refresh();
  }

  /**
   * MOD1 is SWT's platform command modifier, Ctrl or Command. Each shortcut acts only if the
   * matching menu state is enabled, and sets e.doit to false only when it acts, so unhandled keys
   * keep their default behaviour.
   */
  protected void processKeyShortcuts(KeyEvent e) {
    DocsView.MenuItemStates states = determineMenuItemStates();

    if (e.keyCode == 'r' && (e.stateMask & SWT.MOD1) > 0) {
      /*
      * CTRL + R or CTRL + SHIFT + R
      * CTRL + SHIFT + R is refresh doc.
      */
      if ((e.stateMask & SWT.SHIFT) > 0) {
        if (states.mnCollectionRefreshDoc) {
          e.doit = false;
          controller.refreshDocument();
        }
      } else {
        /*
       * CTRL + R
       */
        e.doit = false;
        controller.refresh();
      }
    } else if (e.keyCode == SWT.F5) {
      e.doit = false;
      controller.refresh();
    } else if (e.keyCode == 'k' && (e.stateMask & SWT.MOD1) > 0) {
      /*
       * CTRL + K
       */
      if (states.mnCollectionAddColumn) {
        e.doit = false;
        controller.addTableColumn();
      } else if (states.mnCollectionAddElement) {
        e.doit = false;
        controller.addElementInTableView();
      } else if (states.mnCollectionEditValue) {
        e.doit = false;
        controller.addKey();
      }
    } else if (e.keyCode == SWT.F2 && (e.stateMask & SWT.SHIFT) > 0) {
      /*
       * SHIFT + F2
       */
      if (states.mnCollectionRenameKey) {
        e.doit = false;
        controller.renameKey();
      }
    } else if (e.keyCode == 'e' && (e.stateMask & SWT.MOD1) > 0) {
      /*
       * CTRL + E
       */
      if (states.mnCollectionEditValue) {
        e.doit = false;
        controller.editValue();
      } else if (states.mnCollectionAddNewValue){
        e.doit = false;
        controller.addNewValue();
      }
    } else if (e.keyCode == SWT.CR) {
      /*
       * Return or SHIFT + Return
       */
      if (states.mnCollectionStepInto || states.mnCollectionStepIntoIndividually) {
        e.doit = false;
        stepInto((e.stateMask & SWT.SHIFT) > 0);
      }
    } else if (e.keyCode == SWT.BS) {
      /*
       * Backspace
       */
      if (states.mnCollectionStepOut) {
        e.doit = false;
        stepOut();
      }
    } else if (e.keyCode == 'c' && (e.stateMask & SWT.MOD1) > 0) {
      /*
       * CTRL + C, CTRL + ALT + C, CTRL + SHIFT + C
       */
      if (states.mnCollectionCopyValue || states.mnCollectionCopyMultiple) {
        e.doit = false;

        // Shift is checked before Alt, so Ctrl+Alt+Shift+C copies documents.
        if ((e.stateMask & SWT.SHIFT) > 0) {
          controller.copyDocumentsToClipboard();
        } else if ((e.stateMask & SWT.ALT) > 0) {
          controller.copySelectionToClipboard(CopyFormat.FIELD);
        } else {
          controller.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
        }
      }
    } else if (e.keyCode == 'c' && (e.stateMask & SWT.ALT) > 0 && (e.stateMask & SWT.SHIFT) > 0) {
      /*
       * ALT + SHIFT + C
       */
      if (states.mnCollectionCopyValue) {
        e.doit = false;

        controller.copySelectionToClipboard(CopyFormat.VALUE);
      }
    } else if (e.keyCode == SWT.DEL) {
      // Shift+Delete deletes the whole document; plain Delete removes the focused element or
      // field, and both of those cases call removeField.
      if ((e.stateMask & SWT.SHIFT) > 0) {
        /* Delete document */
        if (states.mnCollectionDeleteDoc) {
          e.doit = false;
          controller.deleteDocument();
        }
      } else if (states.mnCollectionRemoveElement) {
        e.doit = false;
        controller.removeField();
      } else if (states.mnCollectionRemoveField) {
        e.doit = false;
        controller.removeField();
      } else if (states.mnCollectionRemoveMultiple) {
        e.doit = false;
        controller.removeMultipleItems();
      }
    } else if (e.keyCode == 'j' && (e.stateMask & SWT.MOD1) > 0) {
      /*
       * CTRL + J
       */
      if (states.mnCollectionEditJSON) {
        e.doit = false;
        controller.editDocumentJson();
      }
    } else if (e.keyCode == 'v' && (e.stateMask & SWT.MOD1) > 0) {
      /*
       * CTRL + V
       */
      e.doit = false;
      controller.pasteDocuments();
    } else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
      // Ctrl+A leaves e.doit unchanged.
      selectAll();
    } else if (e.keyCode == 'u' && (e.stateMask & SWT.MOD1) > 0) {
      e.doit = false;
      controller.showUpdateDialog(false);
    } else if (e.keyCode == SWT.F8) {
      e.doit = false;
      controller.showRemoveDialog(false);
    }
  }

  public Table getTable() {
    return table;
  }

  /**
   * Computes which menu items apply to the current selection; processKeyShortcuts uses the same
   * states to gate the keyboard shortcuts.
   */
  DocsView.MenuItemStates determineMenuItemStates() {
    DocsView.MenuItemStates states = new DocsView.MenuItemStates();
    boolean isMultiSel = isMultiSelection();
    states.mnCollectionExportDocs = table.getItemCount() > 0;

    // With several rows selected, only refresh, multi-remove, multi-copy and export can be
    // enabled.
    if (isMultiSel) {
      states.mnCollectionRefresh = true;
      states.mnCollectionRemoveMultiple = true;
      states.mnCollectionCopyMultiple = true;
    } else {
      states.mnCollectionRefresh = true;
      if (isShowingDocuments()) {
        states.mnCollectionAddDoc = true;
      }

      Field selectedObj = getSelectedObject();
      Field selectedField = getSelectedField();
      String colName = getSelectedColumnName();

      if (selectedObj != null) {
        states.mnCollectionDeleteDoc = true;
        states.mnCollectionEditJSON = true;
        states.mnCollectionRefreshDoc = true;
      }

      // Adding a new value is offered when a row is selected but its focused column has no field
      // in that row.
      if (selectedField == null && selectedObj != null && !colName.isEmpty()) {
        states.mnCollectionAddNewValue = true;
      }

      if (selectedField != null) {
        states.mnCollectionEditValue = true;
        states.mnCollectionCopyValue = true;
      }

      if (selectedField != null && !selectedField.isArrayElement()) {
        states.mnCollectionRenameKey = true;
      }
      // Element-value views have no keys, so they offer adding an element instead of adding a
      // column.
      states.mnCollectionAddColumn = !isShowingElementValues();
      states.mnCollectionAddElement = !states.mnCollectionAddColumn;

      states.mnCollectionStepInto = canStepInto();
      states.mnCollectionStepIntoIndividually = canStepIntoIndividually();
      states.mnCollectionStepOut = canStepOut();

      // When the focused cell is the id field, the method returns before the remove and follow-id
      // items are set, so they stay disabled.
      if (selectedField != null) {
        if (selectedField.getName().equals(idFieldName)) {
          /*
           * Nothing important can be edited at this point.
           */
          return states;
        }

        if (selectedField.isArrayElement()) {
          states.mnCollectionRemoveElement = true;
        } else {
          states.mnCollectionRemoveField = true;
        }

        states.mnCollectionFollowId = selectedField.getType() == FieldType.OBJECT_ID || selectedField.getType() == FieldType.DBREF;
      }
    }

    return states;
  }

  /**
   * Pairs columns.get(i) with colNames.get(i), so it must run after createView has filled columns
   * for the same colNames; each editor receives the view levels and path offset to find its field
   * in a row.
   */
  protected void setColEditors() {
    int i = 0;
    int pathOffset = getCurrentFieldPathOffset();

    for (String fieldName : colNames) {
      columns.get(i).setEditingSupport(new TableFieldValueEditor(this, valueConverter, cellEditorProvider, fieldName, viewLevels, pathOffset));
      i++;
    }
  }

  public FieldType getColumnType(String fieldName) {
    return this.columnType.get(fieldName);
  }

  /**
   * Leaves the fields pointing at disposed fonts; createView assigns new ones right after calling
   * this.
   */
  protected void disposeFonts() {
    if (fontEmphasize != null) {
      fontEmphasize.dispose();
    }
    if (fontFalsePos != null) {
      fontFalsePos.dispose();
    }
    if (fontLoading != null) {
      fontLoading.dispose();
    }
  }

  /**
   * Resets the stack to a single root level for docs, carrying over the old root level's widths,
   * and saves the current widths first when the view is at the root.
   */
  public void showDocuments(DocsContainer docs) {
    this.docs = docs;

    if (viewLevels.size() == 1) {
      storeColWidths();
    }

    ViewLevelData oldFirstLevel = getViewLevelData(0);
    this.viewLevels = new ArrayList<>();

    // An empty or null name gives the label "Root Level"; the offset of 1 leaves the root's field
    // path empty.
    ViewLevelData newViewLevelData = new ViewLevelData(Strings.isNullOrEmpty(docs.getName()) ? "Root Level" : docs.getName(), docs, 1);
    if (oldFirstLevel != null) {
      newViewLevelData.colWidths = oldFirstLevel.colWidths; // Keep the old widths.
    }

    viewLevels.add(new Field(docs.getName(), FieldType.COLLECTION, newViewLevelData));

    if (colComparator != null) {
      colComparator.setCurrSortInfo(null);
      colComparator.setDefaultSortInfo(null);
    }

    showDocuments();
  }

  /**
   * Rebuilds the table for the top level: columns must be determined before the view is created,
   * and the input is set last so the new content provider and comparator apply.
   */
  protected void showDocuments() {
    /*
     * Build the display table.
     */
    determineCols();
    createView();

    ViewLevelData viewLevelData = getViewLevelData(viewLevels.size() - 1);
    int colIndex = -1;

    // Restores the header sort arrow: a field sort finds its column by name, the id sort uses
    // column 0, and the index sort uses column 1.
    switch (viewLevelData.sortInfo.columnType) {
      case FIELD:
        colIndex = getColumnIndex(viewLevelData.sortInfo.colName);
        break;
      case ID_FIELD:
        colIndex = 0;
        break;
      case ARRAY_INDEX:
        colIndex = 1;
        break;
      default:
        break;
    }

    if (colIndex >= 0 && colComparator != null) {
      TableColumn col = table.getColumn(colIndex);
      table.setSortColumn(col);
      table.setSortDirection(viewLevelData.sortInfo.direction);
    }

    Object tvSrc = viewLevelData.tvSrc;
    tableViewer.setInput(tvSrc);
    table.setFocus();
  }

  public Menu getPopupMenu() {
    return popupMenu;
  }

  /**
   * Keeps the listener so each menu created later gets it, and adds it to the current menu if
   * there is one.
   */
  public void registerPopupMenuListener(MenuListener listener) {
    this.menuListener = listener;

    if (popupMenu != null) {
      popupMenu.addMenuListener(listener);
    }
  }

  public TableViewer getTableViewer() {
    return this.tableViewer;
  }

  /**
   * Called when the documents container has changed.
   */
  public void docsContainerChanged(Document focus) {
    boolean removeTop = true;
    Field currViewLevel = viewLevels.get(viewLevels.size() - 1);
    ViewLevelData data = (ViewLevelData)currViewLevel.getValue();

    if (data.tvSrc instanceof DocsContainer) {
      removeTop = false;
    }

    if (!removeTop) {
      int row = table.getSelectionIndex();
      int col = getCurrentColumnIndex();

      showDocuments();

      if (focus != null) {
        row = getRowIndex(focus);
      }

      tableViewer.selectCell(row, col);
    } else {
      Object id = null;

      // The id of the document behind the top level is taken from the wrapped object or from the
      // array.
      if (data.tvSrc instanceof SingleObjectContainer) {
        id = ((SingleObjectContainer)data.tvSrc).getObject().getDocIdValue();
      } else if (data.tvSrc instanceof ArrayField) {
        id = ((ArrayField)data.tvSrc).getDocIdValue();
      } else {
        showDocuments(this.docs);
        tableViewer.selectCell(0, 0);
      }

      if (docs.getDocumentById(id) == null) {
        /*
         * Find an ancestor of the last deleted doc as the new top level.
         */
        while (viewLevels.size() > 1) {
          Field lastViewLevel = viewLevels.get(viewLevels.size() - 1);
          ViewLevelData lastData = (ViewLevelData)lastViewLevel.getValue();

          if (lastData.tvSrc instanceof DocsContainer) {
            break;
          }

          viewLevels.remove(viewLevels.size() - 1);
        }

        showDocuments();
        tableViewer.selectCell(0, 0);
      }
    }
  }

  /**
   * Updates a single field in the table.
   *
   * @param field The field
   */
  public void updateField(Field field) {
    if (field == null) {
      return;
    }

    if (tableViewer != null) {
      Object src = getViewLevelData(viewLevels.size() - 1).tvSrc;

      if (isArrayView()) {
        Field parentElement = field.getParentArrayElement();
        if (parentElement != null) {
          tableViewer.update(parentElement, null);
        }
        tableViewer.refresh(field, true, true);
      } else if (src instanceof SingleObjectContainer) {
        tableViewer.update(((SingleObjectContainer)src).getObject(), null);
      } else {
        tableViewer.update(field.getDocRoot(), null);
      }
    }
  }

  /**
   * Use this to refresh a field which has changed in some way.
   * @param field field which changed
   * @param type type of change
   */
  public void refreshField(Field field, DocsViewControllerCallback.FieldChangeType type) {
    boolean updateField;

    switch (type) {
      case VALUE_EDITED:
      case FIELD_REMOVED:
        updateField = true;
        break;
      default:
        updateField = false;
    }

    /*
     * Edited or removed values only need the row updated; anything else rebuilds the table.
     */
    if (updateField) {
      updateField(field);
    } else {
      int col = getCurrentColumnIndex();
      int topRow = table.getTopIndex();

      storeColWidths();
      showDocuments();

      int row = getCurrentRowIndex();
      if (row == -1) {
        row = getRowIndex(field.getDocRoot());
      }

      tableViewer.selectCell(row, col);
      table.setTopIndex(topRow);
    }
  }

  /**
   * Returns -1 when no cell has the focus.
   */
  protected int getCurrentColumnIndex() {
    ViewerCell cell = tableViewer.getColumnViewerEditor().getFocusCell();

    if (cell != null) {
      return cell.getColumnIndex();
    } else {
      return -1;
    }
  }

  /**
   * Uses the last selected row: for documents it is that document's row, for arrays it is the
   * element's index inside the array, and for a single object it is always 0.
   */
  protected int getCurrentRowIndex() {
    if (getViewLevelData(viewLevels.size() - 1).tvSrc instanceof SingleObjectContainer) {
      return 0;
    }

    TableItem[] selItems = table.getSelection();

    if (selItems == null || selItems.length == 0) {
      return -1;
    }

    if (!(selItems[selItems.length - 1].getData() instanceof Field)) {
      return -1;
    }

    if (getViewLevelData(viewLevels.size() - 1).tvSrc instanceof DocsContainer) {
      return getRowIndex(((Field)selItems[selItems.length - 1].getData()).getDocRoot());
    } else if (getViewLevelData(viewLevels.size() - 1).tvSrc instanceof SingleObjectContainer) {
      return 0;
    } else if (getViewLevelData(viewLevels.size() - 1).tvSrc instanceof ArrayField) {
      return ((ArrayField)getViewLevelData(viewLevels.size() - 1).tvSrc).getIndex((Field)selItems[selItems.length - 1].getData());
    }

    return -1;
  }

  /**
   * Returns the data of the first selected row, the document or element that the row stands for.
   */
  public Field getSelectedObject() {
    if (table == null || table.isDisposed()) {
      return null;
    }

    TableItem[] selItems = table.getSelection();

    if (selItems == null || selItems.length < 1) {
      return null;
    }

    if (!(selItems[0].getData() instanceof Field)) {
      return null;
    }

    return (Field)selItems[0].getData();
  }

  /**
   * Combines the first selected row with the focused column name to find the field in that cell,
   * or null.
   */
  public Field getSelectedField() {
    if (table == null || table.isDisposed()) {
      return null;
    }

    TableItem[] selItems = table.getSelection();

    if (selItems == null || selItems.length < 1) {
      return null;
    }

    if (!(selItems[0].getData() instanceof Field)) {
      return null;
    }

    String colName = getSelectedColumnName();

    return getFieldInCol((Field)selItems[0].getData(), colName);
  }

  /**
   * Each document appears once, in selection order, even when several selected rows belong to the
   * same document.
   */
  public List<Document> getSelectedDocuments() {
    List<Document> selectedDocs = new ArrayList<>();
    LinkedHashSet<Document> seenDocs = new LinkedHashSet<>();
    TableItem[] selItems = table.getSelection();

    if (selItems == null) {
      return selectedDocs;
    }

    for (int i = 0; i < selItems.length; i++) {
      if (selItems[i].getData() instanceof Field) {
        Document doc = ((Field)selItems[i].getData()).getDocRoot();

        if (!seenDocs.contains(doc)) {
          seenDocs.add(doc);
          selectedDocs.add(doc);
        }
      }
    }

    return selectedDocs;
  }

  /**
   * Returns the row fields of all selected rows.
   *
   * @return A list of fields
   */
  public List<Field> getSelectedFields() {
    ArrayList<Field> selFields = new ArrayList<>();
    TableItem[] selItems = table.getSelection();

    if (selItems == null) {
      return selFields;
    }

    for (int i = 0; i < selItems.length; i++) {
      if (selItems[i].getData() instanceof Field) {
        selFields.add((Field)selItems[i].getData());
      }
    }

    return selFields;
  }

  public int getSelectionCount() {
    return table.getSelectionCount();
  }
  
  public boolean isMultiSelection() {
    TableItem[] selItems = table.getSelection();

    if (selItems == null) {
      return false;
    }

    return selItems.length > 1;
  }
  
  /**
   * Follows the view-level path from the current offset inside root, then picks the column's
   * child: the resolved field itself for element values, a key for objects, or a named element for
   * arrays.
   */
  protected Field getFieldInCol(Field root, String columnName) {
    if (root == null) {
      return null;
    }
    int pathOffset = getCurrentFieldPathOffset();
    Field pathField = root.getFieldWithPath(viewLevels, pathOffset);
    if (pathField == null) {
      return null;
    }
    if (this.isShowingElementValues()) {
      return pathField;
    } else if (pathField instanceof ObjectField) {
      return pathField.getField(columnName);
    } else if (pathField instanceof ArrayField) {
      return ((ArrayField)pathField).getElement(columnName);
    }
    return null;
  }

  /**
   * Subtracts the leading columns; for example, with the id and index columns present, focus on
   * table column 3 gives colNames.get(1), and focus on a leading column gives "".
   */
  public String getSelectedColumnName() {
    ViewerCell cell = tableViewer.getColumnViewerEditor().getFocusCell();

    if (cell == null) {
      return "";
    }

    int colIndex = cell.getColumnIndex() - numLeadingDocIdCol;

    if (colIndex < 0 || colIndex >= this.colNames.size()) {
      return "";
    } else {
      return colNames.get(colIndex);
    }
  }

  /**
   * Inverse of getSelectedColumnName: adds the leading columns to the colNames position and
   * returns -1 for an unknown name.
   */
  protected int getColumnIndex(String name) {
    int i = 0;

    for (String colName : colNames) {
      if (colName.equals(name)) {
        return i + numLeadingDocIdCol;
      }

      i++;
    }

    return -1;
  }

  /**
   * Selects every row of the current source and reveals it; a programmatic selection sends no SWT
   * selection event, so the controller is told directly.
   */
  public void selectAll() {
    ViewLevelData currViewLevel = getViewLevelData(viewLevels.size() - 1);
    StructuredSelection all = null;

    if (currViewLevel.tvSrc instanceof DocsContainer) {
      all = new StructuredSelection(((DocsContainer)currViewLevel.tvSrc).getDocuments());
    } else if (currViewLevel.tvSrc instanceof ArrayField) {
      all = new StructuredSelection(((ArrayField)currViewLevel.tvSrc).getElements());
    } else if (currViewLevel.tvSrc instanceof SingleObjectContainer) {
      all = new StructuredSelection(((SingleObjectContainer)currViewLevel.tvSrc).getObject());
    }

    if (all != null) {
      tableViewer.setSelection(all, true);
      controller.selectionChanged();
    }
  }

  public void setSelection(Field field) {
    StructuredSelection sel = new StructuredSelection(field);
    tableViewer.setSelection(sel, true);
    controller.selectionChanged();
  }

  public void registerFocusListener(FocusListener focusListener) {
    this.registeredFocusListener = focusListener;

    if (table != null) {
      table.addFocusListener(focusListener);
    }
  }

  /**
   * Updates the collection label, used when collection is updated.
   * @param newCollectionName The new name for the collection
   */
  void resetCollection(String newCollectionName) {
    if (viewLevels.size() > 0) {
      getViewLevelData(0).label = newCollectionName;

      if (breadcrumbs != null) {
        breadcrumbs.setLabel(0, newCollectionName);
        breadcrumbs.show();
      }
    }
  }

  public boolean isReady() {
    return !SwtUtils.isNullOrDisposed(this) && !SwtUtils.isNullOrDisposed(table);
  }

  /**
   * Passes an edited field value on to the controller.
   */
  public void updateFieldValue(Field field, FieldType newType, Object newValue) {
    controller.updateFieldValue(field, newType, newValue);
  }

  /**
   * @param root The document root
   * @param fieldPath Inclusive of root of view
   * @param pathOffset Offset of first viewLevel
   */
  public void addFieldValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value) {
    controller.addNewValue(root, fieldPath, pathOffset, fieldName, type, value, MultiWriteOption.CURRENT_DOCUMENT);
  }
}
