/*
 * Passes NatTable's light-shadow colour to the grid-line painter, so cell grid lines are drawn in
 * light grey.
 */
package t3.utils.nattable;

import org.eclipse.nebula.widgets.nattable.painter.layer.GridLineCellLayerPainter;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;

/** Cell painter with light grey grid lines. */
public class T3GridLineCellLayerPainter extends GridLineCellLayerPainter {

    public T3GridLineCellLayerPainter() {
        super(GUIHelper.COLOR_WIDGET_LIGHT_SHADOW);
    }
}
