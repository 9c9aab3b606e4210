/*
 * Supplies a JFace tree viewer with the document model: the roots come from a DocsContainer, a
 * list or an array, and each node's children are looked up by its runtime type. Documents, object
 * fields, array fields and containers expand into their fields, elements or documents, with
 * document and object-field keys optionally in sorted order. The viewer calls getElements for the
 * roots, then hasChildren and getChildren lazily as nodes expand.
 */
package t3.utils.docsview;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

public class DocumentsTreeContentProvider implements ITreeContentProvider {

    /**
     * When true, documents and object fields list their children through getFieldsSorted instead
     * of getFields; the setting applies from the next getChildren call.
     */
    private boolean isSortKeys = false;

    public DocumentsTreeContentProvider() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof Document) {
            Document doc = (Document) parentElement;
            // An unpopulated document gets a single placeholder string child, which shows as a
            // leaf because hasChildren returns false for anything that is not a document, field or
            // container.
            if (doc.isPopulated())
                return isSortKeys ? doc.getFieldsSorted() : doc.getFields().toArray();
            else
                return new String[] {"loading..."};
        } else if (parentElement instanceof ObjectField) {
            ObjectField objField = (ObjectField) parentElement;
            return isSortKeys ? objField.getFieldsSorted() : objField.getFields().toArray();
        } else if (parentElement instanceof ArrayField) {
            return ((ArrayField) parentElement).getElements().toArray();
        } else if (parentElement instanceof DocsContainer) {
            return ((DocsContainer) parentElement).getDocuments().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof Field) {
            Field parent = ((Field) element).getParent();
            if (parent instanceof ArrayDocument) {
                // exclude artificial array document record
                return null;
            } else {
                return parent;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof Document) {
            // Every document reports children, even an unpopulated one, so its node can be
            // expanded and getChildren can show the loading placeholder.
            return true;
        } else if (element instanceof Field) {
            return ((Field) element).hasChildren();
        } else if (element instanceof DocsContainer) {
            return ((DocsContainer) element).getDocuments().size() > 0;
        }
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof DocsContainer) {
            DocsContainer docsContainer = (DocsContainer) inputElement;
            // When the first document is an ArrayDocument, its wrapped array becomes the only root
            // and the wrapper record is hidden; getParent returns null for that array's fields to
            // match.
            if (docsContainer.getDocument(0) instanceof ArrayDocument) {
                return new Object[] { ((ArrayDocument) docsContainer.getDocument(0)).getArray()};
            } else {
                return docsContainer.getDocuments().toArray();
            }
        } else if (inputElement instanceof ArrayList<?>) {
            return ((ArrayList<?>) inputElement).toArray();
        } else if (inputElement instanceof Document[]) {
            return (Document[]) inputElement;
        } else if (inputElement instanceof Field[]) {
            return (Field[]) inputElement;
        }
        return new Object[0];
    }

    
    public boolean isSortKeys() {
        return isSortKeys;
    }

    
    public void setSortKeys(boolean isSortFields) {
        this.isSortKeys = isSortFields;
    }
}
