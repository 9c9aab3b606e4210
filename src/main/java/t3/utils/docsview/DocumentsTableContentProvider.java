package t3.utils.docsview;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;

import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.SingleObjectContainer;

/**
 * Supplies the table rows: the documents of a container, the elements of an array, or the one
 * object of a single-object container.
 */
public class DocumentsTableContentProvider implements IStructuredContentProvider {

    protected final TableViewer tableViewer;

    public DocumentsTableContentProvider(TableViewer tableViewer) {
        this.tableViewer = tableViewer;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Input of any other type, null included, gives no rows.
        if (inputElement instanceof DocsContainer) {
            return ((DocsContainer) inputElement).getDocuments().toArray();
        } else if (inputElement instanceof ArrayField) {
            return ((ArrayField) inputElement).getElements().toArray();
        } else if (inputElement instanceof SingleObjectContainer) {
            // The single object is shown as a one-element list.
            return ((SingleObjectContainer) inputElement).getObjectAsList().toArray();
        }
        return new Object[0];
    }
}
