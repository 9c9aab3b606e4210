package t3.utils.nattable;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.painter.layer.NatLayerPainter;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints the table, then carries its row lines on into the empty space below the last row, one
 * every rowHeight pixels, so a short table still looks like a grid.
 */
public class T3LayerPainter extends NatLayerPainter {

    private final int rowHeight;

    public T3LayerPainter(NatTable natTable, int rowHeight) {
        super(natTable);
        this.rowHeight = rowHeight;
    }

    @Override
    public void paintLayer(ILayer natLayer, GC gc, int xOffset, int yOffset, Rectangle rectangle, IConfigRegistry configRegistry) {
        super.paintLayer(natLayer, gc, xOffset, yOffset, rectangle, configRegistry);
        int tableHeight = natLayer.getHeight();
        int tableWidth = natLayer.getWidth();
        // rowHeight of zero or less would never advance the loop. A table reaching the bottom of
        // the area leaves nothing to fill.
        if (rowHeight <= 0 || tableHeight >= rectangle.y + rectangle.height) {
            return;
        }
        gc.setForeground(GUIHelper.COLOR_WIDGET_LIGHT_SHADOW);
        // Each line sits on the last pixel of a blank row. Example: yOffset 0, height 100,
        // rowHeight 20 give lines at 119, 139, and so on. The lines span the table's width only.
        for (int y = yOffset + tableHeight + rowHeight - 1; y < rectangle.y + rectangle.height; y += rowHeight) {
            gc.drawLine(xOffset, y, xOffset + tableWidth - 1, y);
        }
    }
}
