/*
 * Customizes NatTable's default theme: left-aligned text with 5-pixel side padding, white column
 * headers, alternating white and odd-row backgrounds, selection colours from ColorSource and
 * GUIHelper, centered column-group headers, vertical row-group header text and a bold,
 * right-aligned summary row. All values are assigned in the constructor to fields inherited from
 * DefaultNatTableThemeConfiguration, which reads them when it applies the theme.
 */
package t3.utils.nattable;

import org.eclipse.nebula.widgets.nattable.group.painter.ColumnGroupHeaderTextPainter;
import org.eclipse.nebula.widgets.nattable.group.painter.RowGroupHeaderTextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.BackgroundPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.VerticalTextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.PaddingDecorator;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.theme.DefaultNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.util.CellEdgeEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;

import t3.utils.gui.ColorSource;

/** Nattable styling. */
public class T3NattableThemeConfiguration extends DefaultNatTableThemeConfiguration {

    public T3NattableThemeConfiguration() {

        defaultHAlign = HorizontalAlignmentEnum.LEFT;
        // TextPainter(false, false) neither wraps text nor paints its own background; the outer
        // BackgroundPainter paints the cell background instead, and the PaddingDecorator adds 0
        // top, 5 right, 0 bottom and 5 left pixels without painting background itself.
        defaultCellPainter =
            new BackgroundPainter(
                    new PaddingDecorator(
                        new TextPainter(
                            false,
                            false
                            ),
                        0,
                        5,
                        0,
                        5,
                        false
                        )
                    );

        // Column header styling
        cHeaderHAlign = HorizontalAlignmentEnum.LEFT;
        cHeaderFont = GUIHelper.DEFAULT_FONT;
        cHeaderBgColor = GUIHelper.COLOR_WHITE;
        cHeaderCellPainter = new PaddingDecorator(new TextPainter(), 0, 5, 0, 5);
        cHeaderSelectionFont = GUIHelper.DEFAULT_FONT;
        cHeaderSelectionCellPainter = new BackgroundPainter(
                new PaddingDecorator(
                        new TextPainter(
                                false,
                                false
                                ),
                        0,
                        5,
                        0,
                        5,
                        false
                        )
                );

        // Row header styling (grid, not internal)
        rHeaderFont = GUIHelper.DEFAULT_FONT;
        rHeaderSelectionFont = GUIHelper.DEFAULT_FONT;
        rHeaderSelectionCellPainter = new TextPainter();

        evenRowBgColor = GUIHelper.COLOR_WHITE;
        // Odd rows take their colour from ColorSource while even rows stay white, giving
        // alternating row shading.
        oddRowBgColor  = ColorSource.getOddRowTableBackground();

        // selection styling
        defaultSelectionBgColor = GUIHelper.COLOR_LIST_SELECTION;
        defaultSelectionFgColor = GUIHelper.COLOR_LIST_SELECTION_TEXT;
        defaultSelectionFont = GUIHelper.DEFAULT_FONT;

        // selection anchor styling
        selectionAnchorSelectionBgColor = ColorSource.getTableSelectionBgColor();
        selectionAnchorSelectionFgColor = ColorSource.getTableSelectionFgColor();

        // Group header styling
        cGroupHeaderHAlign = HorizontalAlignmentEnum.CENTER;
        cGroupHeaderCellPainter = new ColumnGroupHeaderTextPainter();
        rGroupHeaderCellPainter = new BackgroundPainter(new PaddingDecorator(
                new RowGroupHeaderTextPainter(
                        new VerticalTextPainter(false, false), CellEdgeEnum.BOTTOM, false, 2, true),
                        0, 0, 2, 0, false));

        // Summary row styling
        FontData summaryRowFontData = GUIHelper.DEFAULT_FONT.getFontData()[0];
        summaryRowFontData.setStyle(SWT.BOLD);
        summaryRowFont = GUIHelper.getFont(new FontData[]{summaryRowFontData});
        summaryRowHAlign = HorizontalAlignmentEnum.RIGHT;
        summaryRowBgColor = GUIHelper.COLOR_WIDGET_LIGHT_SHADOW;
        summaryRowSelectionFont = GUIHelper.getFont(new FontData[]{summaryRowFontData});
        summaryRowSelectionBgColor = GUIHelper.COLOR_WIDGET_DARK_SHADOW;

        // Grid lines are drawn in the corner, column header and body, but not in the row header.
        renderCornerGridLines    = true;
        renderColumnHeaderGridLines = true;
        renderBodyGridLines      = true;
        renderRowHeaderGridLines = false;
    }

    /**
     * Exposes the column header background, set to white above, for callers that need to match it.
     */
    public Color getHeaderBgColor() {
        return cHeaderBgColor;
    }
}
