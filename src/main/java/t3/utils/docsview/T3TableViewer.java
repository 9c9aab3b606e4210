/*
 * Table viewer that can move the selection and the keyboard focus cell to a given row and column.
 * After setFocusCellManager stores the manager, it looks up the non-public setFocusCell method on
 * the manager's superclass by reflection. selectCell then clamps the coordinates, selects the row
 * and calls that method. If the lookup fails, selectCell does nothing.
 */
package t3.utils.docsview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

public class T3TableViewer extends TableViewer {

    private Method setFocusCell = null;
    private TableViewerFocusCellManager focusCellManager = null;

    public T3TableViewer(Table table) {
        super(table);
    }

    /**
     * Returns the viewer cell at column index for a table item, through the viewer's own row
     * lookup.
     */
    public ViewerCell getCurrentViewCell(Widget item, int index){
        ViewerRow row=getViewerRowFromItem(item);
        ViewerCell cell=row.getCell(index);
        return  cell;
    }

   public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
       this.focusCellManager = focusCellManager;

        try {
            // getDeclaredMethod only finds methods declared on that exact class, so the lookup
            // targets the superclass, where setFocusCell is declared. setAccessible then allows
            // the call.
            setFocusCell = TableViewerFocusCellManager.class.getSuperclass()
                                .getDeclaredMethod("setFocusCell", ViewerCell.class);
        } catch (NoSuchMethodException e) {
            Logger.error("Failed to get handle on setFocusCell!");
            return;
        }
        setFocusCell.setAccessible(true);
    }
    /**
     * Requires setFocusCellManager to have been called first. An empty table, or one with no
     * columns, is left unchanged.
     */
    public void selectCell(int row, int col) {
        if (setFocusCell == null) {
            return;
        }

        if (getTable().getColumnCount() == 0) {
            return;
        }

        if (getTable().getItemCount() == 0) {
            return;
        }

        // Out-of-range indices are clamped to the nearest valid one: with 5 items, row -3 becomes
        // 0 and row 9 becomes 4. Columns are clamped the same way further down.
        if (row < 0) {
            row = 0;
        } else if (row >= getTable().getItemCount()) {
            row = getTable().getItemCount() - 1;
        }

        ViewerRow viewerRow = getViewerRowFromItem(getTable().getItem(row));

        // The row is selected by its data element, and true asks the viewer to scroll it into
        // view.
        setSelection(new StructuredSelection(viewerRow.getItem().getData()), true);

        if (col < 0) {
            col = 0;
        } else if (col >= getTable().getColumnCount()) {
            col = getTable().getColumnCount() - 1;
        }


        try {
            // Any reflection failure is logged. The row selection made above stays in place.
            setFocusCell.invoke(focusCellManager, viewerRow.getCell(col));
        } catch (IllegalAccessException e) {
            Logger.error(e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.error(e.getMessage());
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }
}
