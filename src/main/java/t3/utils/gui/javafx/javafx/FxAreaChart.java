/*
 * Stacked area chart built on the FxXYChart base, with numeric axes for both keys and values. Per
 * data point it adds an optional click handler and a hover tooltip placed above the point in
 * screen coordinates, using the base class's tooltip factory and value converter. It also extends
 * the base CSS with one colour rule set per series, cycling through the default palette.
 */
package t3.utils.gui.javafx.javafx;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;

import t3.utils.swt.SwtUtils;

public final class FxAreaChart extends FxXYChart {

    public FxAreaChart() {
        super(new StackedAreaChart<>(new NumberAxis(), new NumberAxis()));
    }

    @Override
    protected void updateDataPoint(FxChartEntry userEntry, XYChart.Data<Number, Number> chartEntry) {
        Node n = chartEntry.getNode();

        // The handler is attached only if one was set when this point was updated; setting onClick
        // later affects only points updated afterwards.
        if (clickHandler.isPresent()) {
            n.setCursor(Cursor.HAND);
            n.addEventHandler(MouseEvent.MOUSE_CLICKED, (e) -> clickHandler.get().accept(userEntry));
        }

        n.setOnMouseEntered((z) -> {
            Bounds b = n.getLayoutBounds();
            // Anchors the tooltip at the horizontal centre of the node, 20 logical pixels above
            // its top, then converts to screen coordinates because the tooltip controller takes
            // screen positions.
            Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2, b.getMinY() - SwtUtils.logical2PhysicalY(20));
            p = n.localToScreen(p);

            FxTooltipController.getInstance().showTooltip(n,
                    tooltipProvider.create(userEntry, chartEntry.getXValue().toString(), valueConverter
                            .toString(chartEntry.getYValue())), p.getX(), p.getY());
        });
    }

    @Override
    protected NumberAxis getValueAxis() {
        return (NumberAxis) getChart().getYAxis();
    }

    @Override
    protected Axis<Number> getKeyAxis() {
        // noinspection unchecked
        return (Axis<Number>) (Axis<?>) getChart().getXAxis();
    }

    @Override
    protected void writeStyleCss(StringBuilder builder, List<FxChartSeries> series) {
        super.writeStyleCss(builder, series);

        int iFallback = 0;
        // Series i takes palette entry i modulo the palette size, so colours repeat once there are
        // more series than palette entries.
        for (int i = 0; i < series.size(); i++) {
            String colorString = FxChartBuilder.DEFAULT_PALETTE.get(iFallback++
                    % FxChartBuilder.DEFAULT_PALETTE.size());
            // The two hex digits appended to the palette colour are an alpha channel, CC for
            // symbols and lines and 99 for the more transparent fill.
            builder.append(".default-color" + i
                    + ".chart-area-symbol { -fx-background-color: " + colorString + "CC"
                    + "; }");
            builder.append(".default-color" + i
                    + ".chart-series-area-line { -fx-stroke: " + colorString + "CC"
                    + ", white; }");
            builder.append(".default-color" + i
                    + ".chart-series-area-fill  { -fx-fill : " + colorString + "99"
                    + ", white; }");
        }

    }
}
