package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/**
 * Highlights the focused cell of a table viewer by drawing it itself.
 */
public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

    /**
     * Behaves exactly as the JFace highlighter it extends.
     */
    public T3FocusCellOwnerDrawHighlighter(ColumnViewer viewer) {
        super(viewer);
    }
}
